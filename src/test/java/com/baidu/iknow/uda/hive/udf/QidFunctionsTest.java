/*
 * Tests the qid encode and decode functions, the IknowQidUtils helpers they rest on, and the
 * ExtractLocalQid table function. The encode helper picks the argument inspector from the runtime
 * type of the qid value, so one function instance can be checked with a number, a null and a
 * non-numeric string. The utility test pins the value ranges that encode and decode leave
 * unchanged, together with a round trip. The extract helper writes a file and passes its path,
 * plus any optional type words, as constant string arguments.
 */
package com.baidu.iknow.uda.hive.udf;

import static org.junit.Assert.assertEquals;

import com.baidu.iknow.uda.hive.udf.model.IknowQidUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

public class QidFunctionsTest {
    /**
     * Inspectors for writable arguments: LongWritable for numeric inputs, Text for string inputs.
     */
    private static final ObjectInspector LONG = PrimitiveObjectInspectorFactory.writableLongObjectInspector;
    private static final ObjectInspector STRING = PrimitiveObjectInspectorFactory.writableStringObjectInspector;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A Text qid gets the string inspector; any other value, null included, gets the long
     * inspector. The time argument is always a long. The same udf is reinitialized for each call,
     * so every evaluation sees inspectors that match its own argument.
     */
    private static Object encode(IknowQidEncode udf, Object qid, Object time) throws Exception {
        ObjectInspector result = udf.initialize(new ObjectInspector[] {qid instanceof Text ? STRING : LONG, LONG});
        return ObjectInspectorUtils.copyToStandardJavaObject(udf.evaluate(
                new DeferredObject[] {new DeferredJavaObject(qid), new DeferredJavaObject(time)}), result);
    }

    @Test
    public void encodeMixesQidWithTimeAndGivesZeroForNullOrNonNumber() throws Exception {
        IknowQidEncode udf = new IknowQidEncode();
        LongWritable time = new LongWritable(1400000000L);
        // Encoding qid 1234567890 with time 1400000000 gives 921690459146762659, the value that
        // the decode test turns back into 1234567890. A null qid and the non-numeric text "abc"
        // both yield 0L rather than null.
        assertEquals(921690459146762659L, encode(udf, new LongWritable(1234567890L), time));
        assertEquals(0L, encode(udf, null, time));
        assertEquals(0L, encode(udf, new Text("abc"), time));
    }

    @Test
    public void decodeTakesEncodedQidAsString() throws Exception {
        IknowQidDecode udf = new IknowQidDecode();
        ObjectInspector result = udf.initialize(new ObjectInspector[] {STRING});
        // Decode accepts the encoded qid as a string and returns a long.
        Object qid = udf.evaluate(new DeferredObject[] {new DeferredJavaObject(new Text("921690459146762659"))});
        assertEquals(1234567890L, ObjectInspectorUtils.copyToStandardJavaObject(qid, result));
    }

    @Test
    public void qidUtilsRoundTripsAndLeavesOutOfRangeQidsAlone() {
        // The limit itself survives an encode and decode round trip. One below the limit is
        // returned unchanged by encode. Just above the second boundary encode returns the input
        // unchanged, and just below it decode does too.
        long limit = 591053000L;
        long magic = 3969623171857971L;
        assertEquals(limit, IknowQidUtils.decode(IknowQidUtils.encode(limit, 1400000000L)));
        assertEquals(limit - 1, IknowQidUtils.encode(limit - 1, 1400000000L));
        assertEquals(magic + 1, IknowQidUtils.encode(magic + 1, 1400000000L));
        assertEquals(magic - 1, IknowQidUtils.decode(magic - 1));
    }

    /**
     * Builds the argument list with the file path first and the type words after it, via add at
     * index 0. Each argument is passed twice, as the Text value and as a constant inspector
     * wrapping that same Text.
     */
    private List<Object> extract(String content, String... type) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        List<String> values = new ArrayList<String>(Arrays.asList(type));
        values.add(0, file.getPath());
        Text[] args = new Text[values.size()];
        ObjectInspector[] inspectors = new ObjectInspector[args.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = new Text(values.get(i));
            inspectors[i] = PrimitiveObjectInspectorFactory.getPrimitiveWritableConstantObjectInspector(
                    TypeInfoFactory.stringTypeInfo, args[i]);
        }
        ExtractLocalQid udtf = new ExtractLocalQid();
        final StructObjectInspector result = udtf.initialize(inspectors);
        final List<Object> rows = new ArrayList<Object>();
        udtf.setCollector(row -> rows.add(ObjectInspectorUtils.copyToStandardJavaObject(row, result)));
        udtf.process(args);
        return rows;
    }

    @Test
    public void extractLocalQidReadsQidLinesOrQuestionUrls() throws Exception {
        // With no type word, each file line is read as a qid, and each row is the line's value
        // followed by its decoded qid: 921690459146762659 gives 1234567890, while 42 decodes to
        // itself. With "url", lines are question URLs and 42 is taken from the first URL; the
        // second URL yields no row.
        assertEquals(Arrays.asList(Arrays.asList(921690459146762659L, 1234567890L), Arrays.asList(42L, 42L)),
                extract("921690459146762659\n42\n"));
        assertEquals(Arrays.asList(Arrays.asList(42L, 42L)),
                extract("https://zhidao.baidu.com/question/42.html\nhttp://example.com/question/7\n", "url"));
    }
}
