/*
 * Tests the Transpose table function, which takes leading shared columns, a map and a constant int
 * offset. It emits one row per map entry, holding the shared columns, the key, the value and an
 * index counted from the offset plus one. Argument lists without a map are expected to be refused
 * at initialize.
 */
package com.baidu.iknow.uda.hive.udf;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class TransposeTest {
    private static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.writableStringObjectInspector;

    @Test
    public void givesARowPerEntryAfterSharedColumnsWithOffsetIndex() throws Exception {
        Transpose udtf = new Transpose();
        // The arguments are one shared string column, a string-to-string map, and a constant int
        // 10 used as the index offset.
        ObjectInspector[] args = {STRING, ObjectInspectorFactory.getStandardMapObjectInspector(STRING, STRING),
                PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
                        TypeInfoFactory.intTypeInfo, new IntWritable(10))};
        udtf.initialize(args); // Hive initializes at planning and again when the operator starts
        udtf.initialize(args);
        final List<Object> rows = new ArrayList<Object>();
        // each column holds what its inspector declares: the shared column's Text, then Java strings
        udtf.setCollector(row -> rows.add(new ArrayList<Object>(Arrays.asList((Object[]) row))));
        // LinkedHashMap keeps insertion order, so the rows are expected in the order k1 then k2.
        Map<Text, Text> map = new LinkedHashMap<Text, Text>();
        map.put(new Text("k1"), new Text("v1"));
        map.put(new Text("k2"), new Text("v2"));
        // The offset value is also supplied in the row. The first entry gets 10 + 1 = 11 and the
        // second gets 12, and both are emitted as strings.
        udtf.process(new Object[] {new Text("id1"), map, new IntWritable(10)});
        assertEquals(Arrays.asList(Arrays.asList(new Text("id1"), "k1", "v1", "11"),
                Arrays.asList(new Text("id1"), "k2", "v2", "12")), rows);
    }

    @Test(expected = UDFArgumentException.class)
    public void argumentsWithoutMapAreRefused() throws Exception {
        // Two strings and no map make initialize throw UDFArgumentException, which the test
        // annotation expects.
        new Transpose().initialize(new ObjectInspector[] {STRING, STRING});
    }
}
