/*
 * Runs the media upload path of ReportCollectorClient end to end against a mocked HTTP connection.
 * The test writes ten .mpr files of ten media entries each and records every entry with its
 * written line. It then uploads them and captures each request body when the client closes the
 * connection stream, gunzipping and parsing it line by line. Finally it checks that each chunk
 * header names the reporter and that the received entries match the written ones in number, value
 * and text.
 */
package com.evbetia.collector.client;

import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.google.common.io.Closer;
import com.evbetia.collector.data.IMediaReportEntry;
import com.evbetia.collector.data.IMediaReportEntryKey;
import com.evbetia.collector.data.IReportEntry;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.ReportEntryParserTest;
import com.evbetia.collector.data.impl.ReportEntryFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class ReportCollectorClientIntegrationTest {
    
    HttpURLConnection connectionMock;
    ReportCollectorClient.ConnectionFactory connectionFactoryMock;
    ReportCollectorClient client;
    
    @Before
    public void setUp() throws IOException {
        connectionMock = mock(HttpURLConnection.class);
        connectionFactoryMock = mock(ReportCollectorClient.ConnectionFactory.class);
        when(connectionFactoryMock.openConnection(anyString())).thenReturn(connectionMock);
        // Every chunk header must carry this id, which is checked while parsing the captured
        // bodies.
        client = new ReportCollectorClient("reporter1");
        // With the factory replaced, every createConnection call returns this same mock
        // connection.
        client.connectionFactory = connectionFactoryMock;
    }
    
    @Test
    public void uploadMediaPlayReports() throws Exception {
        
        final Map<IMediaReportEntryKey, TestRecord> expected = new HashMap<IMediaReportEntryKey, TestRecord>(100);
        
        final Map<IMediaReportEntryKey, TestRecord> actual = new HashMap<IMediaReportEntryKey, TestRecord>(100);
        
        // The Mockito spy keeps the real methods and the mock factory set above.
        client = spy(client);
        
        File testDir = prepareTestFiles(expected);
        final LinkedList<BufferedReader> sentData = new LinkedList<BufferedReader>();
        
        try {
            when(connectionMock.getInputStream()).thenReturn(new ByteArrayInputStream(new byte[0]));
            // Each getOutputStream call yields a fresh capture stream, so each sent chunk is
            // recorded separately.
            when(connectionMock.getOutputStream()).thenAnswer(new Answer<OutputStream>() {
                
                @Override
                public OutputStream answer(InvocationOnMock invocation) throws Throwable {
                    return new OutputStream() {
                        
                        // Sized to the upload limit. Bytes arrive one at a time through
                        // write(int), since OutputStream's default array write calls it for each
                        // byte.
                        byte[] data = new byte[ReportCollectorClient.UPLOAD_SIZE_LIMIT];
                        int dataLen = 0;
                        
                        @Override
                        public void write(int b) throws IOException {
                            data[dataLen] = (byte)b;
                            dataLen++;
                        }
                        // sendReportData closes the stream in its finally block after writing, so
                        // the captured bytes form a complete gzip stream when it is wrapped in a
                        // reader.
                        public void close() throws IOException {
                            BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(data, 0, dataLen))));
                            sentData.add(in);
                            data = new byte[ReportCollectorClient.UPLOAD_SIZE_LIMIT];
                        }
                    };
                }
             });
            // Every request succeeds, so the client deletes each file after its chunk is sent.
            when(connectionMock.getResponseCode()).thenReturn(200);
            
            Iterator<File> files = FileUtils.iterateFiles(testDir, ReportCollectorClient.MEDIA_REPORT_EXT, false);
            client.uploadMediaReportData("http://localhost:3333", files);
            
        } finally {
            FileUtils.deleteDirectory(testDir);
        }
        
        // check results
        
        Assert.assertTrue(!sentData.isEmpty());
        // ready() confirms the first captured body has decoded data available.
        Assert.assertTrue(sentData.getFirst().ready());
        
        while (!sentData.isEmpty()) {
            BufferedReader in = sentData.pop();
            // mark, read and reset probe for the end of the stream without losing the first
            // character of the next line; the mark is set again after each line.
            in.mark(1);
            while (in.read() != -1) {
                in.reset();
                
                String line = in.readLine();
                IReportEntry entry = ReportEntryParserTest.parse(line);
                if (entry instanceof IMediaReportEntry) {
                    IMediaReportEntry mediaEntry = (IMediaReportEntry)entry;
                    actual.put(mediaEntry.getKey(), new TestRecord(mediaEntry, line + ""));
                } else if (entry instanceof IReportHeader) {
                    IReportHeader headerEntry = (IReportHeader)entry;
                    // Each chunk starts with its own header, so this check runs once per request.
                    Assert.assertEquals("reporter1", headerEntry.getReporterId());
                } else {
                    Assert.fail("uknown entry type " + entry);
                }
                in.mark(1);
            }
        }
        
        Assert.assertEquals(expected.size(), actual.size());
        
        for (Map.Entry<IMediaReportEntryKey, TestRecord> expectedRecordEntry : expected.entrySet()) {
            TestRecord actualRecord = actual.get(expectedRecordEntry.getKey());
            TestRecord expectedRecord = expectedRecordEntry.getValue();
            Assert.assertNotNull(actualRecord);
            Assert.assertEquals(expectedRecordEntry.getKey(), expectedRecord.getEntry().getKey());
            Assert.assertEquals(expectedRecordEntry.getKey().getScreenKey(), expectedRecord.getEntry().getKey().getScreenKey());
            Assert.assertEquals(expectedRecordEntry.getKey(), actualRecord.getEntry().getKey());
            
            Assert.assertTrue(expectedRecord.getEntry().equals(actualRecord.getEntry()));
            // readLine drops the line terminator, so "\n" is added back to compare with the text
            // writeReportEntry produced.
            Assert.assertEquals(expectedRecord.getOutLine(), actualRecord.getOutLine() + "\n");
        }
        
        
    }
    
    /**
     * Pairs an entry with the exact text line it was written or read as.
     */
    private static class TestRecord {
        
        private IMediaReportEntry _entry;
        String _outLine;
        
        public TestRecord(IMediaReportEntry entry, String outLine) {
            setLine(entry, outLine);
        }

        public void setLine(IMediaReportEntry entry, String line) {
            _entry = entry;
            _outLine = line;
        }

        public IMediaReportEntry getEntry() {
            return _entry;
        }

        public String getOutLine() {
            return _outLine;
        }
    }
    
    /**
     * Creates a randomly named directory under build/.tmp with files test0.mpr to test9.mpr, each
     * holding ten media entries, and records each entry by key in createdOut with its exact text.
     */
    public static File prepareTestFiles(Map<IMediaReportEntryKey, TestRecord> createdOut) throws IOException {
        Closer closer = Closer.create();
        File testDir = new File("build/.tmp/test" + Math.random());
        try {
            testDir.mkdirs();
            for (int fileIndex = 0; fileIndex < 10; fileIndex++) {
                File testFile = new File(testDir, "test" + fileIndex + ".mpr");
                PrintWriter w = new PrintWriter(testFile);
                // Writers are registered with the Closer so they are closed even if a later write
                // throws, and rethrow keeps the original exception.
                closer.register(w);
                IMediaReportEntry entry = ReportEntryFactory.getDefault().createMediaEntry();
                for (int recordIndex = 0; recordIndex < 10; recordIndex++) {
                    entry.unshareKey();
                    // Screen names join the file and record index, so file 3 record 7 gives
                    // "test0Screen37" and all 100 are distinct. The numbers follow recordIndex:
                    // record 2 gives 200, 202, 22 and 12.
                    entry.init(-1, "test0Screen"+fileIndex+ recordIndex, "testmainPl", "testPl", "testCk", "testMediaK",  100 * recordIndex, 200 + recordIndex, 20 + recordIndex, 10 + recordIndex);
                    entry.writeReportEntry(w);
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    // The entry is written a second time into a string to capture exactly the text
                    // placed in the file.
                    entry.writeReportEntry(pw);
                    pw.close();
                    String expectedLine = sw.toString();
                    // A clone is stored because the same entry object is reinitialized for the
                    // next record.
                    TestRecord testRec = new TestRecord(entry.cloneEntry(), expectedLine);
                    createdOut.put(entry.getKey(), testRec);
                }
                w.close();
            }
            return testDir;
        } catch (Throwable t) {
            throw closer.rethrow(t);
        } finally {
            closer.close();
        }
    }
    
}
