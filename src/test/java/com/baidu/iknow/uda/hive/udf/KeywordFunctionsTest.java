/*
 * Exercises the keyword-matching Hive functions and the TrieTree model against keyword files
 * written to a temporary folder. Each helper writes a file, hands its path to a fresh function
 * both as a constant inspector at initialize and as the first argument value at evaluate or
 * process, then copies the output into plain Java values for comparison. MatchKeywords is expected
 * to join the found keyword lines into one string, and FilterMatchKeywords to emit one row per
 * found line. A keyword file that does not exist must surface as a HiveException from either
 * function.
 */
package com.baidu.iknow.uda.hive.udf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baidu.iknow.uda.hive.udf.model.TrieTree;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredJavaObject;
import org.apache.hadoop.hive.ql.udf.generic.GenericUDF.DeferredObject;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.primitive.PrimitiveObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeywordFunctionsTest {
    /**
     * Inspector for the content argument; it declares Hadoop Text values, so every content value
     * passed below is wrapped in Text.
     */
    private static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.writableStringObjectInspector;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into a new file under the rule's folder, which is removed after
     * each test, and returns its path; each line of the text is one keyword entry.
     */
    private String keywordFile(String lines) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), lines.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * A constant inspector carries the path value itself, so the function can read the path while
     * it is being initialized, before any row arrives.
     */
    private static ObjectInspector constant(String path) {
        return PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
                TypeInfoFactory.stringTypeInfo, new Text(path));
    }

    /**
     * A new MatchKeywords is built per call, so no state carries over between assertions; the
     * inspector returned by initialize converts the writable result into a Java String for
     * comparison with literals.
     */
    private static Object match(String path, String content) throws HiveException {
        MatchKeywords udf = new MatchKeywords();
        ObjectInspector result = udf.initialize(new ObjectInspector[] {constant(path), STRING});
        return ObjectInspectorUtils.copyToStandardJavaObject(udf.evaluate(new DeferredObject[] {
                new DeferredJavaObject(new Text(path)), new DeferredJavaObject(new Text(content))}), result);
    }

    /**
     * The third argument is a long that the expected rows show passed through unchanged as the
     * last column, here 7. The collector converts each forwarded row into a list of plain Java
     * values as it arrives, so the result can be compared with Arrays.asList.
     */
    private static List<Object> filter(String path, String content) throws HiveException {
        FilterMatchKeywords udtf = new FilterMatchKeywords();
        final StructObjectInspector result = udtf.initialize(new ObjectInspector[] {
                constant(path), STRING, PrimitiveObjectInspectorFactory.writableLongObjectInspector});
        final List<Object> rows = new ArrayList<Object>();
        udtf.setCollector(row -> rows.add(ObjectInspectorUtils.copyToStandardJavaObject(row, result)));
        udtf.process(new Object[] {new Text(path), new Text(content), new LongWritable(7)});
        return rows;
    }

    @Test
    public void matchKeywordsJoinsFoundLines() throws Exception {
        // The keywords include a Chinese word and a line ending in an emoji, a character outside
        // the Basic Multilingual Plane, to cover multi-byte text. The first expectation lists pear
        // before 苹果 even though 苹果 comes first in the file. When nothing matches, the result is an
        // empty string, not null.
        String path = keywordFile("苹果\npear\nplum\npie🍎\n");
        assertEquals("pear,苹果", match(path, "a pear and 苹果"));
        assertEquals("", match(path, "nothing"));
        assertEquals("pear,pie🍎", match(path, "pear pie🍎"));
    }

    @Test
    public void filterMatchKeywordsGivesARowPerFoundLine() throws Exception {
        // Both keywords occur in the content, so two rows are expected, each holding the keyword,
        // the full content and the passed-through 7.
        String path = keywordFile("pear\nplum\n");
        assertEquals(Arrays.asList(Arrays.asList("pear", "pear and plum", 7L), Arrays.asList("plum", "pear and plum", 7L)),
                filter(path, "pear and plum"));
    }

    @Test
    public void lineOfSeveralWordsMatchesOnlyWhenAllAreFound() throws Exception {
        // A keyword line containing a space counts as several words that must all appear, in any
        // order: "red car" matches "a car that is red", but "a red bike" lacks "car" and matches
        // nothing.
        TrieTree tree = new TrieTree();
        tree.loadKeywords(keywordFile("red car\nblue\n"));
        assertEquals("[red car]", tree.matchKeywords("a car that is red").toString());
        assertEquals("[]", tree.matchKeywords("a red bike").toString());
    }

    @Test
    public void missingKeywordFileRaisesHiveException() {
        // This path lies under the temporary root but no file is ever created there.
        String path = new File(folder.getRoot(), "missing.txt").getPath();
        // fail throws an AssertionError, which the HiveException catch does not absorb, so a
        // function that silently accepts the missing file makes the test fail.
        try {
            match(path, "x");
            fail("match_keywords read a missing file");
        } catch (HiveException expected) {
        }
        try {
            filter(path, "x");
            fail("filter_match_keywords read a missing file");
        } catch (HiveException expected) {
        }
    }
}
