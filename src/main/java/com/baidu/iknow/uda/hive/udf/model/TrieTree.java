/*
 * Holds a character trie of keywords and finds which keywords occur inside a text. loadKeywords
 * reads a file of space-separated keyword lines, inserts each word and maps it to the lines that
 * contain it, so it must run before matchKeywords. matchKeywords finds the words that occur in the
 * text and returns each line whose words all occur.
 */
package com.baidu.iknow.uda.hive.udf.model;

import com.google.common.base.Splitter;
import com.google.common.io.CharSource;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TrieTree {
  // child marker that flags the end of an inserted word: a noncharacter, so no word holds it
  private static final char END = (char) 0xFFFF;
  private static final Charset CHARSET = Charset.forName("UTF-8");

  private TrieNode root;
  /**
   * Maps each single word to every line holding it; a line appears once per occurrence of the
   * word.
   */
  private Map<String, List<String>> map;

  public TrieTree() {
    // The root's own character is never compared; lookups start from its children.
    root = new TrieNode(' ');
  }

  public void insert(String word) {
    int length = word.length();
    TrieNode current = root;
    for (int i =0;i< length; ++i) {
      TrieNode child = current.search(word.charAt(i));
      if (child == null) {
        child = new TrieNode(word.charAt(i));
        current.insert(child);
      }
      current = child;
    }

    current.insert(new TrieNode(END));
  }

  /**
   * Starts a walk at every index and records each prefix that ends a word, so words "ab" and "b"
   * in "abc" give {ab, b}. The TreeSet sorts and dedupes the matches.
   */
  public Set<String> search(String content) {
    Set<String> result = new TreeSet<String>();
    if (content == null) {
      return result;
    }
    int length = content.length();
    TrieNode current;
    TrieNode child;
    for (int i = 0; i < length; ++i) {
      current = root;
      for (int j = i; j < length; ++j) {
        child = current.search(content.charAt(j));
        if (child == null) {
          break;
        } else {
          current = child;
          if (current.search(END) != null) {
            result.add(content.substring(i, j + 1));
          }
        }
      }
    }
    return result;
  }

  public void loadKeywords(String path) throws IOException {
    map = new LinkedHashMap<String, List<String>>();
    CharSource source = Files.asCharSource(new File(path), CHARSET);

    for (String line : source.readLines()) {
      // Splits on single spaces, so a line "foo bar" adds the words "foo" and "bar".
      for (String word : Splitter.on(' ').split(line)) {
        insert(word);
        if (!map.containsKey(word)) {
          map.put(word, new LinkedList<String>());
        }
        map.get(word).add(line);
      }
    }
  }

  public Set<String> matchKeywords(String content) {
    Set<String> result = new TreeSet<String>();
    Set<String> matches = search(content);
    for (String match : matches) {
      List<String> keywords = map.get(match);
      for (String keyword : keywords) {
        if (keyword.contains(" ")) {
          // A multi-word line is kept only when each of its words matched, so "foo bar" needs both
          // "foo" and "bar" in the content.
          if (matches.containsAll(Splitter.on(' ').splitToList(keyword))) {
            result.add(keyword);
          }
        } else {
          result.add(keyword);
        }
      }
    }
    return result;
  }
}
