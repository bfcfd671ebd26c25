/*
 * Checks that RowNumber counts consecutive rows and restarts at 1 whenever any argument column
 * differs from the previous row. It also checks that the UDFType annotation marks the class
 * stateful and not deterministic.
 */
package com.baidu.iknow.uda.hive.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.io.Text;
import org.junit.Test;

public class RowNumberTest {
    @Test
    public void restartsAtOneWhenAnyColumnChanges() throws Exception {
        ObjectInspector string = PrimitiveObjectInspectorFactory.writableStringObjectInspector;
        RowNumber udf = new RowNumber();
        // One instance serves every row, since the running count and the previous row live in it
        // between evaluate calls.
        ObjectInspector result = udf.initialize(new ObjectInspector[] {string, string});
        List<Object> numbers = new ArrayList<Object>();
        // Trace: "a x" three times gives 1, 2, 3; "a y" gives 1 because the second column changed;
        // "b y" gives 1 because the first column changed, then 2 on its repeat.
        for (String row : new String[] {"a x", "a x", "a x", "a y", "b y", "b y"}) {
            String[] columns = row.split(" ");
            numbers.add(ObjectInspectorUtils.copyToStandardJavaObject(udf.evaluate(new DeferredObject[] {
                    new DeferredJavaObject(new Text(columns[0])), new DeferredJavaObject(new Text(columns[1]))}),
                    result));
        }
        assertEquals(Arrays.<Object>asList(1L, 2L, 3L, 1L, 1L, 2L), numbers);
    }

    @Test
    public void isDeclaredStatefulSoHiveKeepsItAfterTheSort() {
        // what FunctionRegistry.isStateful and isDeterministic read
        UDFType type = RowNumber.class.getAnnotation(UDFType.class);
        // All three conditions sit in one assertion, so a class without the annotation fails the
        // test instead of throwing a NullPointerException.
        assertTrue(type != null && type.stateful() && !type.deterministic());
    }
}
