/*
 * Node of a character trie whose children are keyed by character; inserting a child with a
 * character already present replaces that branch.
 */
package com.baidu.iknow.uda.hive.udf.model;

import java.util.LinkedHashMap;
import java.util.Map;

class TrieNode {
  private char data;
  private Map<Character, TrieNode> children;

  public TrieNode(char c) {
    data = c;
    children = new LinkedHashMap<Character, TrieNode>();
  }

  public TrieNode search(char c) {
    return children.get(c);
  }

  public void insert(TrieNode child) {
    children.put(child.data, child);
  }

  @Override
  public String toString() {
    return "TrieNode{" +
        "data=" + data +
        ", children=" + children +
        '}';
  }
}
