/*
 * Sends player monitoring data and batches of report files to a report server over HTTP PUT.
 * uploadMediaReportData feeds files from an iterator into an in-memory buffer through the payload
 * handler's output stream class. Each buffer starts with a header entry, and a buffer is sent
 * whenever the next file would push it past the request size limit. Uploaded files are deleted
 * only after the request carrying them returns 200. Monitor info is gzip-written without a header
 * into one request, and status updates send only query parameters. Every request goes through
 * createConnection, which adds the reporter id to the URL and takes its connection from the
 * replaceable connectionFactory.
 */
package com.evbetia.collector.client;

import com.google.common.collect.Iterators;
import com.google.common.io.Files;
import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.collector.data.IReportHeader;
import com.evbetia.collector.data.impl.ReportEntryFactory;
import com.evbetia.collector.transfer.ReportPayloadHandler;
import com.evbetia.collector.transfer.ReporterUrlQuery;
import com.evbetia.collector.transfer.impl.ReportGzipPayloadHandler;
import com.evbetia.util.FSUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

public class ReportCollectorClient {
    
    public static final String REPORT_SUBMIT_MEDIA_URI = "report/submit/media";
    public static final String MONITOR_SUBMIT_INFO_URI = "monitor/submit/info";
    public static final String MONITOR_UPDATE_STATUS_URI = "monitor/submit/status";
    
    /**
     * Extensions have no leading dot, the form FileUtils.iterateFiles takes; the integration test
     * uses this to select the .mpr files it uploads.
     */
    public static String[] MEDIA_REPORT_EXT = new String[] { "mpr" };
    /**
     * Upper bound in bytes for one request body, 131072 here, read through getRequestSizeLimit. It
     * is a non-final static, so changing it affects every client instance.
     */
    public static int UPLOAD_SIZE_LIMIT = (128 * 1024);
    
    
    String reporterId;
    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects, so 20 * 1000 is 20 seconds;
     * createConnection applies them to each new connection.
     */
    private int connectionTimeout = 20 * 1000;
    private int readTimeout = 20 * 1000;
    
    
    /**
     * Used for both media uploads and monitor info; its stream class sets the body encoding and
     * its type name becomes the fmt query parameter.
     */
    ReportPayloadHandler compressedPayloadHandler = new ReportGzipPayloadHandler();

    public ReportCollectorClient(String reporterId) {
        this.reporterId = reporterId;
    }
    
    /**
     * The reflective exceptions come from creating the payload handler's stream class inside
     * uploadReportData.
     */
    public void uploadMediaReportData(String reportServerUrl, Iterator<File> reportFiles) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        uploadReportData(reportServerUrl, REPORT_SUBMIT_MEDIA_URI, reportFiles, compressedPayloadHandler);
    }
    
    public void uploadMonitorInfoData(String reportServerUrl, IMonitorPlayerUpdate infoData) throws IOException {
        int requestSizeLimit = getRequestSizeLimit();
        ByteArrayOutputStream sendData = createOutputBuffer(requestSizeLimit);
        // Monitor info is gzip-compressed directly, and unlike file uploads no header entry
        // precedes it.
        OutputStream dataOutStream = new GZIPOutputStream(sendData);
        try {
            PrintWriter writer = new PrintWriter(dataOutStream);
            infoData.writeReportEntry(writer);
            // Closing the writer also closes the gzip stream, which writes the gzip trailer so the
            // buffer holds a complete stream before sending; the second close in the finally block
            // does nothing further.
            writer.close();

        } finally {            
            dataOutStream.close();
            sendData.close();            
        }
        // Failures, including non-200 responses, reach the caller as an IOException from
        // sendReportData.
        sendReportData(reportServerUrl, MONITOR_SUBMIT_INFO_URI, sendData, compressedPayloadHandler);        
    }
    
    /**
     * Returns "monitor.info.request" on 409 and null on 200. Any other non-200 status is rethrown
     * as the ServerStatusException. Other IOExceptions propagate.
     */
    public String updateMonitorStatus(String reportServerUrl, String playerStatus) throws IOException {
        // playerStatus is appended as is, and createConnection adds the reporter id query after
        // it.
        String invokeUrl = "status=" + playerStatus;
        try {
            invokeUrl(reportServerUrl, MONITOR_UPDATE_STATUS_URI, invokeUrl);
        } catch (ServerStatusException ex) {
            // A 409 is turned into a request string instead of an error; the status code is only
            // readable here because invokeUrl rethrows ServerStatusException unwrapped.
            if (ex.getResponseCode() == 409) {
                return "monitor.info.request"; // info update request
            }
            throw ex;
        }
        return null;
    }
    
    /**
     * totalSize tracks the estimated size of the current chunk and collectedFiles lists the files
     * in it. A full chunk is closed and sent, and only then are its files deleted, so a failed
     * send leaves them on disk and the exception ends the loop.
     */
    protected void uploadReportData(String reportServerUrl, String reportUri, Iterator<File> reportFiles, ReportPayloadHandler payloadHandler) throws IOException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
        if (isLogDebug()) {
            logDebug("uploading report data to " + reportServerUrl);
        }
        long totalSize = 0;
        long estimatedFileSize = 0;
        int requestSizeLimit = getRequestSizeLimit();
        ByteArrayOutputStream sendData = createOutputBuffer(requestSizeLimit);
        List<File> collectedFiles = new ArrayList<File>();
        // The stream class must have a public constructor taking one OutputStream; a new instance
        // wraps the same buffer for every chunk.
        Class<? extends OutputStream> streamClass = payloadHandler.getOutputStream();
        OutputStream dataOutStream = streamClass.getConstructor(OutputStream.class).newInstance(sendData);
        writeReportHeader(dataOutStream);
        // The first chunk's budget starts from the bytes the header already put in the buffer.
        totalSize = sendData.size();
        
        boolean hasFiles = false;
        
        while (reportFiles.hasNext()) {
            File reportFile = reportFiles.next();
            if (isLogDebug()) {
                logDebug("processing report file " + reportFile);
            }

            // 24*60*60*1000 is 86,400,000 ms per day and fits an int. Multiplying by 30L makes the
            // product a long of 2,592,000,000 ms, which would overflow an int. Files last modified
            // before that are deleted without being sent.
            if ((System.currentTimeMillis() - reportFile.lastModified()) > (24 * 60 * 60 * 1000 * 30L)) { 
                if (isLogDebug()) {
                    logDebug("report file is older than 30 days, deleting: " + reportFile);
                }
                FSUtil.deleteFiles(reportFile);
            } else if (reportFile.length() > requestSizeLimit) {
                if (isLogDebug()) {
                    logDebug("report file size exceeds chunk limit, splitting");
                }
                try {
                    // The pieces are appended after the remaining files, so this same loop
                    // processes them later; this loop neither buffers nor deletes the original
                    // file.
                    reportFiles = Iterators.concat(reportFiles, splitFile(reportFile, requestSizeLimit));
                } catch (Exception ex) {
                    // If splitting fails, the oversized file is deleted and the loop carries on
                    // with the remaining files.
                    logError("file is too large and split has failed, trying to delete; " + reportFile.getAbsolutePath());
                    FSUtil.deleteFiles(reportFile);
                }
            } else {
                // Only gzip output gets a compressed-size estimate; any other stream class is
                // budgeted at the file's raw length.
                if (dataOutStream instanceof GZIPOutputStream) {
                    estimatedFileSize = FSUtil.estimateZippedFileSize(reportFile);
                // TODO other filters
                } else {
                    estimatedFileSize = reportFile.length();
                }
                
                // The totalSize > 0 guard keeps an empty chunk from being sent. Right after a
                // reset totalSize is 0, so the next file is always buffered even if its estimate
                // alone exceeds the limit. Example: with limit 131072, 100000 buffered and a next
                // file estimated at 40000, the sum is 140000, so the buffer is sent first.
                if ((totalSize + estimatedFileSize) > requestSizeLimit && totalSize > 0) {
                    if (isLogDebug()) {
                        logDebug("uploading buffered chunk");
                    }
                    // Closing finishes the encoded stream, for gzip by writing the trailer, before
                    // its bytes are sent.
                    dataOutStream.close();
                    sendReportData(reportServerUrl, reportUri, sendData, payloadHandler);
                    totalSize = 0;
                    if (isLogDebug()) {
                        logDebug("upload successfull, deleting uploaded files: " + collectedFiles);
                    }
                    FSUtil.deleteFiles(collectedFiles);
                    collectedFiles.clear();
                    // A ByteArrayOutputStream stays usable after close, so reset empties it for
                    // the next chunk, which again begins with its own header.
                    sendData.reset();
                    dataOutStream = streamClass.getConstructor(OutputStream.class).newInstance(sendData);
                    writeReportHeader(dataOutStream);
                }
                hasFiles = true;
                if (isLogDebug()) {
                    logDebug("buffering file " + reportFile);
                }
                // The file is copied in full but counted by its estimate, so a chunk's real
                // encoded size can differ from totalSize.
                copy(reportFile, dataOutStream);
                totalSize += estimatedFileSize;
                collectedFiles.add(reportFile);
            }
        }
        // hasFiles stays true after earlier sends, but each send is followed by buffering one more
        // file, so this final send always carries at least one file.
        if (sendData.size() > 0 && hasFiles) {
            if (isLogDebug()) {
                logDebug("uploading buffered chunk");
            }
            dataOutStream.close();
    
            sendReportData(reportServerUrl, reportUri, sendData, payloadHandler);
            totalSize = 0;
            if (isLogDebug()) {
                logDebug("upload successfull, deleting uploaded files: " + collectedFiles);
            }
            FSUtil.deleteFiles(collectedFiles);
        }
        if (isLogDebug()) {
            if (!hasFiles) {
                logDebug("no files to upload");
            } else {
                logDebug("finished uploading");
            }
        }
    }

    /**
     * The writer is flushed, not closed, so the encoding stream stays open for the files copied
     * after the header; the header text is encoded as UTF-8.
     */
    protected void writeReportHeader(OutputStream out) throws IOException {
        IReportHeader header = ReportEntryFactory.getDefault().createHeaderEntry(reporterId);
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8" ));
        header.writeReportEntry(pw);
        pw.flush();
    }

    /**
     * Carries the HTTP status and message of a non-200 response. invokeUrl lets it reach callers
     * as is, while sendReportData wraps it as the cause of a plain IOException.
     */
    public static class ServerStatusException extends IOException {
        private static final long serialVersionUID = 1L;
        
        int responseCode = -1;
        String responseMessage;
        
        public ServerStatusException(String errorMessage, String responseMessage, int statusCode) {
            super(errorMessage);
            this.responseCode = statusCode;
            this.responseMessage = responseMessage;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getResponseMessage() {
            return responseMessage;
        }
    }
    
    /**
     * The buffer must already be complete, since its size is set as Content-Length before any
     * bytes are written.
     */
    protected void sendReportData(String reportServerUrl, String reportUri, ByteArrayOutputStream data, ReportPayloadHandler payloadHandler) throws IOException {
        // The handler type's enum constant name is sent as the fmt query parameter.
        String type = payloadHandler.getType().name();
        
        HttpURLConnection connection = createConnection(reportServerUrl, reportUri, "fmt=" + type);
        OutputStream connOutputStream = null;
        BufferedReader connReader = null;
        
        try {
            connection.setRequestProperty("Content-Length", Long.toString(data.size()));
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (isLogDebug()) {
                logDebug("sending " + data.size() + " bytes " 
                    + " as " + payloadHandler.getContentType() + " (" + payloadHandler.getContentEncoding() + ")");
            }
            if (isLogDebug()) {
                logDebug("connecting to " + reportServerUrl + "/" + reportUri);
            }
            connection.connect();
            connOutputStream = connection.getOutputStream();
            if (isLogDebug()) {
                logDebug("connected");
            }
            data.writeTo(connOutputStream);
            
            // Reading the response code completes the exchange, so the body has to be fully
            // written before this call.
            if (connection.getResponseCode() != 200) {
                String responseMessage = connection.getResponseMessage();
                String errorMsg = "error response: " + connection.getResponseCode() + " " + (responseMessage != null ? responseMessage : "");
                if (isLogDebug()) {
                    logDebug(errorMsg);
                }
                // The Throwable handler below catches this and rethrows it as the cause of an
                // IOException, so callers see the status only through getCause.
                throw new ServerStatusException(errorMsg, responseMessage, connection.getResponseCode());
            }
            if (isLogDebug()) {
                logDebug("response 200 ok, sent sucessfully");
            }
        } catch (Throwable ex) {
            // TODO error code for caller
            throw new IOException("error sending to " + connection.getURL(), ex);
        } finally {
            // Close failures are ignored so that disconnect is still reached and the exception
            // already in flight is not replaced.
            try { if (connOutputStream != null) connOutputStream.close(); } catch (Exception exx) { /* ignore */}
            try { if (connReader != null) connReader.close(); } catch (Exception exx) { /* ignore */}
            connection.disconnect();
        }
            
    }

    protected void invokeUrl(String reportServerUrl, String reportUri, String queryParameters) throws IOException {
        
        HttpURLConnection connection = createConnection(reportServerUrl, reportUri, queryParameters);
        
        InputStream connInputStream = null;
        
        try {
            if (isLogDebug()) {
                logDebug("invoking update " + queryParameters);
            }
            if (isLogDebug()) {
                logDebug("connecting to " + reportServerUrl + "/" + reportUri);
            }
            
            // createConnection already chose PUT with output enabled, but no body is written here;
            // only the query string carries data.
            connection.setDoInput(true);
            connection.connect();

            if (connection.getResponseCode() != 200) {
                String responseMessage = connection.getResponseMessage();
                String errorMsg = "error response: " + connection.getResponseCode() + " " + (responseMessage != null ? responseMessage : "");
                if (isLogDebug()) {
                    logDebug(errorMsg);
                }
                throw new ServerStatusException(errorMsg, responseMessage, connection.getResponseCode());
            }
            if (isLogDebug()) {
                logDebug("response 200 ok, sent sucessfully");
            }
        } catch (ServerStatusException ex) {
            // Status errors pass through unwrapped so updateMonitorStatus can read the response
            // code; all other failures are wrapped below.
            throw ex;
            
        } catch (Throwable ex) {
            // TODO error code for caller
            throw new IOException("error sending to " + connection.getURL(), ex);
        } finally {
            if (connInputStream != null) {
                try { connInputStream.close(); } catch (Exception ex) { /* ignore */}
            }
            connection.disconnect();
        }
            
    }
    
    protected HttpURLConnection createConnection(String reportServerUrl, String reportUri, String queryParams) throws IOException {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(reportServerUrl);
        if (!reportServerUrl.endsWith("/")) {
            urlBuilder.append('/');
        }
        urlBuilder.append(reportUri);
        urlBuilder.append("?");
        urlBuilder.append(queryParams);
        urlBuilder.append("&");
        ReporterUrlQuery.toQueryString(reporterId, urlBuilder);
        
        // Taken from connectionFactory, so the integration test can return a mock connection
        // instead of a real one.
        HttpURLConnection connection = connectionFactory.openConnection(urlBuilder.toString());
        
        try {
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // An IOException from these setters leads to a disconnect and a wrapped IOException
            // naming the base URL.
            connection.setRequestMethod("PUT");
            return connection;
        } catch (IOException ex) {
            // ensure connection is disconnected
            try {
                connection.disconnect();
            } catch (Exception exx) { /* ignore */}
            // TODO error code for caller
            throw new IOException("error creating connection " + reportServerUrl, ex);
        }
    }

    public String getReporterId() {
        return reporterId;
    }

    public void setReporterId(String reporterId) {
        this.reporterId = reporterId;
    }

    /**
     * Subclasses may override this; the default reads the static limit at call time.
     */
    protected int getRequestSizeLimit() {
        return UPLOAD_SIZE_LIMIT;
    }
    
    /**
     * Opens connections from URL strings; it is held in a non-final field so it can be swapped, as
     * the integration test does with a mock.
     */
    protected static class ConnectionFactory {
        public HttpURLConnection openConnection(String url) throws IOException {
            return (HttpURLConnection)new URL(url).openConnection();
        }
    }
    
    protected ConnectionFactory connectionFactory = new ConnectionFactory();
    
    // protected methods to be overrided in tests
    
    protected void copy(File input, OutputStream output) throws IOException {
        Files.copy(input, output);
    }
    
    protected Iterator<File> splitFile(File file, int maxSize) throws IOException {
        return FSUtil.splitTextFile(file, maxSize, true);
    }
    
    /**
     * sizeLimit is only the initial capacity; the buffer grows if a chunk's bytes exceed it.
     */
    protected ByteArrayOutputStream createOutputBuffer(int sizeLimit) {
        return new ByteArrayOutputStream(sizeLimit);
    }
    
    // TODO use wrapper
    Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Callers check this before building debug strings, so the concatenation is skipped when FINE
     * logging is off.
     */
    protected boolean isLogDebug() {
        return logger.isLoggable(Level.FINE);
    }
    
    protected void logDebug(String message) {
        logger.fine(message);
    }
    
    protected void logError(String message) {
        logger.warning(message);
    }
    
    protected void logError(String message, Exception ex) {
        logger.log(Level.WARNING, message, ex);
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

}
