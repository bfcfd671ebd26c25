/*
 * Looks for the keywords of a file in a text and returns the matches as one Text value. The first
 * argument names the keyword file, and it is loaded into a TrieTree on the first evaluate call.
 * The second argument is the content searched on each call. The tree is cached in the instance, so
 * later rows reuse it and ignore their own path argument.
 */
package com.baidu.iknow.uda.hive.udf;

import com.baidu.iknow.uda.hive.udf.model.TrieTree;
import com.google.common.base.Joiner;

import java.io.IOException;

import org.apache.hadoop.hive.ql.exec.UDFArgumentException;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.PrimitiveObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorUtils;
import org.apache.hadoop.io.Text;

/**
 * joins the keywords of a keyword file found in the content, comma separated.
 */
public class MatchKeywords extends GenericUDF {
    /**
     * Null until the first evaluate; once loaded it is never reloaded, even when later rows pass a
     * different path.
     */
    private TrieTree tree;
    private ObjectInspector[] inspectors;

    @Override
    public ObjectInspector initialize(ObjectInspector[] arguments) throws UDFArgumentException {
        this.inspectors = arguments;
        return PrimitiveObjectInspectorFactory.writableStringObjectInspector;
    }

    @Override
    public Object evaluate(DeferredObject[] arguments) throws HiveException {
        String content = PrimitiveObjectInspectorUtils.getString(arguments[1].get(),
                (PrimitiveObjectInspector) inspectors[1]);
        if (tree == null) {
            tree = new TrieTree();
            try {
                tree.loadKeywords(PrimitiveObjectInspectorUtils.getString(arguments[0].get(),
                        (PrimitiveObjectInspector) inspectors[0]));
            } catch (IOException e) {
                // An unreadable keyword file fails the query rather than returning an empty match.
                throw new HiveException(e);
            }
        }
        // Matches "a" and "b" become "a,b"; no match gives an empty string rather than null.
        return new Text(Joiner.on(",").join(tree.matchKeywords(content)));
    }

    @Override
    public String getDisplayString(String[] children) {
        return "match_keywords(" + Joiner.on(",").join(children) + ")";
    }
}
