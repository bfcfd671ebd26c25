/*
 * Tests ParseWiseSearchLog, which takes a list of shown results (each a string map), a list of
 * click structs and a query string. It emits one row per question result: the label "iknow", the
 * decoded qid, the URL, the position, the template name, the source id, the click count and the
 * query. Shown results that are not question pages on the expected host are dropped. Clicked
 * question results that were never shown get rows of their own.
 */
package com.baidu.iknow.uda.hive.udf.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class ParseWiseSearchLogTest {
  private static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.writableStringObjectInspector;

  /**
   * Builds a map from alternating key and value arguments, keeping insertion order; the count must
   * be even, or pairs[i + 1] runs past the end of the array.
   */
  private static Map<Text, Text> show(String... pairs) {
    Map<Text, Text> map = new LinkedHashMap<Text, Text>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put(new Text(pairs[i]), new Text(pairs[i + 1]));
    }
    return map;
  }

  /**
   * Clicks are structs whose field names are abs_clk_pos (an int) and clk_url (a string). The
   * click list may be null, as in the first test.
   */
  private static List<Object> parse(List<?> shows, List<?> clicks) throws Exception {
    ParseWiseSearchLog udtf = new ParseWiseSearchLog();
    final StructObjectInspector result = udtf.initialize(new ObjectInspector[] {
        ObjectInspectorFactory.getStandardListObjectInspector(
            ObjectInspectorFactory.getStandardMapObjectInspector(STRING, STRING)),
        ObjectInspectorFactory.getStandardListObjectInspector(ObjectInspectorFactory.getStandardStructObjectInspector(
            Arrays.asList("abs_clk_pos", "clk_url"),
            Arrays.<ObjectInspector>asList(PrimitiveObjectInspectorFactory.writableIntObjectInspector, STRING))),
        STRING});
    final List<Object> rows = new ArrayList<Object>();
    udtf.setCollector(row -> rows.add(ObjectInspectorUtils.copyToStandardJavaObject(row, result)));
    udtf.process(new Object[] {shows, clicks, new Text("query")});
    return rows;
  }

  @Test
  public void givesARowPerShownQuestion() throws Exception {
    // Only the first result is kept, since the second is on another host. Its encoded qid
    // 921690459146762659 decodes to 1234567890, and "number" "1" becomes position 1. template_name
    // and newSrcid are copied over, and with no clicks the click count is 0.
    List<Object> rows = parse(Arrays.asList(
        show("result_url", "http://zhidao.baidu.com/question/921690459146762659.html", "number", "1",
             "template_name", "tpl", "newSrcid", "9"),
        show("result_url", "http://example.com/question/5.html", "number", "2")), null);
    assertEquals(Arrays.asList(Arrays.asList("iknow", 1234567890L,
        "http://zhidao.baidu.com/question/921690459146762659.html", 1L, "tpl", "9", 0L, "query")), rows);
  }

  @Test
  public void countsClicksOnShownPositionsAndAddsClickedOnesNotShown() throws Exception {
    // The shown result at position 1 is clicked once, so its count is 1. The click at position 3
    // matches no shown result and adds its own row with position 3, empty template and source id,
    // and count 1. Qids 42 and 43 are read from URLs both without and with ".html".
    List<Object> rows = parse(Arrays.asList(show("result_url", "https://zhidao.baidu.com/question/42", "number", "1")),
        Arrays.asList(Arrays.asList(new IntWritable(1), new Text("https://zhidao.baidu.com/question/42")),
                      Arrays.asList(new IntWritable(3), new Text("https://zhidao.baidu.com/question/43.html"))));
    assertEquals(Arrays.asList(
        Arrays.asList("iknow", 42L, "https://zhidao.baidu.com/question/42", 1L, "", "", 1L, "query"),
        Arrays.asList("iknow", 43L, "https://zhidao.baidu.com/question/43.html", 3L, "", "", 1L, "query")), rows);
  }
}
