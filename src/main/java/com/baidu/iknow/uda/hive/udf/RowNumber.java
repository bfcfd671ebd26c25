/*
 * Numbers consecutive rows 1, 2, 3 and starts again at 1 each time the argument values change from
 * the row before. It is stateful and non-deterministic, so Hive must call it once per row, in
 * order, on one instance. The count is only meaningful when rows arrive already grouped and sorted
 * by the arguments, as in a distribute-and-sort query used to fetch the top N per key.
 */
package com.baidu.iknow.uda.hive.udf;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;

import org.apache.hadoop.hive.ql.exec.Description;
import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.UDFType;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.LongWritable;

/**
 * row number.
 */
@Description(name = "row_number",
        value = "_FUNC_(x...)_ returns the num of the row aim to "
                + "fetch topN after distribute and sort.",
        extended = "select row_number(qid)")
@UDFType(deterministic = false, stateful = true)
public class RowNumber extends GenericUDF {
    /**
     * Holds the number the next call will return, not the last one returned.
     */
    private long index = 1;
    /**
     * Holds the argument values of the group being counted; null until the first call.
     */
    private String[] current;
    private ObjectInspector[] inspectors;

    @Override
    public ObjectInspector initialize(
            ObjectInspector[] arguments) throws UDFArgumentException {
        this.inspectors = arguments;
        return PrimitiveObjectInspectorFactory.writableLongObjectInspector;
    }

    /**
     * restarts counting at 1 whenever any column differs from the previous row.
     */
    @Override
    public Object evaluate(
            DeferredObject[] arguments) throws HiveException {
        // Values are compared as strings, so 1 and "1" count as the same key.
        String[] columns = new String[arguments.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = PrimitiveObjectInspectorUtils.getString(arguments[i].get(),
                    (PrimitiveObjectInspector) inspectors[i]);
        }
        // This is true only on the very first call, because after a reset index is bumped to 2
        // before returning, so it seeds current before the comparison reads it.
        if (index == 1) {
            current = columns;
        }
        // For rows (a), (a), (b), (b) this returns 1, 2, 1, 2. Objects.equal treats two nulls as
        // equal, so null keys form a group of their own.
        for (int i = 0; i < columns.length; i++) {
            if (!Objects.equal(columns[i], current[i])) {
                index = 1;
                current = columns;
                break;
            }
        }
        return new LongWritable(index++);
    }

    @Override
    public String getDisplayString(String[] children) {
        return "row_number(" + Joiner.on(",").join(children) + ")";
    }
}
