/*
 * Merges the shown results and the clicks of one search log record into one output row per result
 * position, keeping only links that match the question page pattern. initialize fixes the output
 * schema and caches the map keys and list inspectors, so it must run before process. process
 * collects show entries into a position-keyed map, then folds the clicks into it, raising the
 * click count of a known position or adding a click-only row. It forwards each row with any
 * trailing arguments copied unchanged, and the output array is shared and reused across rows and
 * calls.
 */
package com.baidu.iknow.uda.hive.udf.internal;

import com.baidu.iknow.uda.hive.udf.model.IknowQidUtils;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDTF;
import org.apache.hadoop.hive.serde2.objectinspector.ListObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.MapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 *
 功能: 把 wise log 中的 show 和 clk 合并成一个表

 展开的字段包括:
 type: string  "iknow"
 qid: bigint
 url: string
 position: bigint
 template: string  为空则使用空字符串
 srcid: string  为空则使用空字符串
 clicked: bigint
 */
public class ParseWiseSearchLog extends GenericUDTF {
  private static ObjectInspector STRING_INSPECTOR = PrimitiveObjectInspectorFactory.javaStringObjectInspector;
  private static ObjectInspector BIGINT_INSPECTOR = PrimitiveObjectInspectorFactory.javaLongObjectInspector;

  /**
   * Input inspectors; index 0 must be a list of maps (shows) and index 1 a list of structs
   * (clicks), as the casts in initialize require.
   */
  private transient ObjectInspector[] inspectors;
  /**
   * Reused output row: slots 0..6 are the fixed columns, and slots 7 on hold the pass-through
   * arguments.
   */
  private transient Object[] objects;

  /**
   * Text map keys built once in initialize and used to look up fields of each show entry.
   */
  private Text resultUrl;
  private Text resultNumber;
  private Text resultTemplate;
  private Text resultSrcId;
  private Text emptyString;

  private ListObjectInspector showInspector;
  private ListObjectInspector clickInspector;

  @Override
  public StructObjectInspector initialize(ObjectInspector[] argOIs) throws UDFArgumentException {
    inspectors = argOIs;

    List<String> fields = new ArrayList<String>(Arrays.asList("type", "qid", "url", "position", "template", "srcid", "clicked"));
    List<ObjectInspector> types = new ArrayList<ObjectInspector>(
        Arrays.asList(STRING_INSPECTOR, BIGINT_INSPECTOR, STRING_INSPECTOR, BIGINT_INSPECTOR, STRING_INSPECTOR,
                      STRING_INSPECTOR, BIGINT_INSPECTOR));

    // Each argument from index 2 on becomes an extra column named after its index, so a third
    // argument yields "id2", with its inspector reused as is.
    for (int i = 2; i < argOIs.length; ++i) {
      // parameter 3 ~ n will be copied to every row
      fields.add("id" + i);
      types.add(argOIs[i]);
    }

    objects = new Object[fields.size()];

    resultUrl = new Text("result_url");
    resultNumber = new Text("number");
    resultTemplate = new Text("template_name");
    resultSrcId = new Text("newSrcid");
    emptyString = new Text("");

    showInspector = (ListObjectInspector) inspectors[0];
    clickInspector = (ListObjectInspector) inspectors[1];

    return ObjectInspectorFactory.getStandardStructObjectInspector(fields, types);
  }

  @Override
  public void process(Object[] args) throws HiveException {
    // Seven fixed columns come first, so argument i lands at slot 7 + i - 2, e.g. argument 2 at
    // slot 7.
    int offset = 7;
    for (int i = 2; i < args.length; ++i) {
      objects[offset + i - 2] = args[i];
    }

    // Accepts http or https, an optional ".html" suffix and nothing else; group 1 is the digit run
    // that is passed to the qid decoder.
    Pattern pattern = Pattern.compile("^https?://zhidao\\.baidu\\.com/question/(\\d+)(\\.html)?$");

    // parse show
    List<?> items = showInspector.getList(args[0]);
    MapObjectInspector mapInspector = (MapObjectInspector) showInspector.getListElementObjectInspector();

    // Keyed by position; the linked map forwards rows in the order positions were first added,
    // with show rows ahead of click-only rows.
    Map<Long, Object[]> rows = new LinkedHashMap<Long, Object[]>();

    if (items != null) {
      for (Object item : items) {
        Text url = (Text) mapInspector.getMapValueElement(item, resultUrl);
        Text template = (Text) mapInspector.getMapValueElement(item, resultTemplate);
        Text source = (Text) mapInspector.getMapValueElement(item, resultSrcId);
        if (url != null) {
          Matcher matcher = pattern.matcher(url.toString());
          if (matcher.matches()) {
            // The "number" value's text is parsed as the position.
            long position = Long.parseLong(mapInspector.getMapValueElement(item, resultNumber).toString());

            // The row keeps clicked at index 5 and leaves position out, because the map key holds
            // it. A second show entry with the same position replaces the first.
            rows.put(position, new Object[] {
                "iknow",
                 IknowQidUtils.decode(Long.parseLong(matcher.group(1))),
                url.toString(),
                (Objects.firstNonNull(template, emptyString)).toString(),
                (Objects.firstNonNull(source, emptyString)).toString(),
                0L});
          }
        }
      }
    }

    // parse click
    items = clickInspector.getList(args[1]);
    StructObjectInspector structInspector = (StructObjectInspector) clickInspector.getListElementObjectInspector();

    if (items != null) {
      for (Object item : items) {
        // When this lookup gives null the click is skipped.
        StructField positionField = structInspector.getStructFieldRef("abs_clk_pos");
        if (positionField != null) {
          long position = PrimitiveObjectInspectorUtils.getLong(
              structInspector.getStructFieldData(item, positionField),
              (PrimitiveObjectInspector) positionField.getFieldObjectInspector()
          );

          // Each click on a shown position adds one, so a result at position 3 clicked twice ends
          // with clicked = 2.
          if (rows.containsKey(position)) {
            Object[] columns = rows.get(position);
            columns[5] = ((Long) columns[5]).longValue() + 1L;
          } else {
            // A click on a position with no show row is kept only if its URL matches; it gets
            // empty template and srcid and a count of 1, so a later click on the same position
            // raises it to 2.
            Text url = (Text) structInspector.getStructFieldData(item, structInspector.getStructFieldRef("clk_url"));
            if (url != null) {
              Matcher matcher = pattern.matcher(url.toString());
              if (matcher.matches()) {
                rows.put(position, new Object[] {
                    "iknow",
                     IknowQidUtils.decode(Long.parseLong(matcher.group(1))),
                    url.toString(),
                    "",
                    "",
                    1L});
              }
            }
          }
        }
      }
    }

    // Unpacks each row into output order by putting the map key into slot 3 as position and
    // shifting template, srcid and clicked to slots 4..6.
    for (Map.Entry<Long, Object[]> entry : rows.entrySet()) {
      Object[] columns = entry.getValue();

      objects[0] = columns[0];
      objects[1] = columns[1];
      objects[2] = columns[2];
      objects[3] = entry.getKey();
      objects[4] = columns[3];
      objects[5] = columns[4];
      objects[6] = columns[5];
      // The same array is forwarded every time; slots 7 and up keep the values set at the start of
      // this call.
      forward(objects);
    }
  }

  @Override
  public void close() throws HiveException {}
}
