/*
 * Builds multipart form posts that carry either a log file or a user feedback form, each with
 * device details, a MAC address and optionally decrypted credentials. It posts them over a new
 * HTTP client to a base URL that is itself decrypted at runtime. postEntity wraps the form in a
 * ProgressHttpEntity so a ProgressListener can follow the upload, and readResponseBody turns the
 * reply into a string whose text decides success. The async entry points hand the work to
 * LogSendTask or FeedbackSendTask, which call sendLogs or sendFeedbackForm on a worker thread.
 */
package com.qualanor.airbuddy.feedback;

import android.content.Context;
import android.os.Build;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.secure.StringObfuscator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

public class FeedbackSender
{
	// parts of the posted form field names
	private static String dataFolder = "data";
	/**
	 * Each posted field name is dataFolder, then one prefix, then one field: "data" + "[Log]" +
	 * "[model]" gives "data[Log][model]".
	 */
	private static String feedbackPrefix = "[Feedback]";
	private static String logPrefix = "[Log]";
	private static String usernameField = "[username]";
	private static String emailField = "[email]";
	private static String subjectField = "[subject]";
	private static String descriptionField = "[description]";
	private static String manufacturerField = "[manufacturer]";
	private static String modelField = "[model]";
	private static String productField = "[product]";
	private static String deviceField = "[device]";
	private static String brandField = "[brand]";
	private static String releasedVersionField = "[released_version]";
	private static String sdkIntField = "[SDK_int_version]";
	private static String cpuAbiField = "[CPU_ABI]";
	private static String macAddressField = "[MAC_address]";
	private static String logFileDataField = "[log_file_data]";
	private static String keyField = "[key]";
	private static String secretField = "[secret]";

		

	/**
	 * Posts the built form to url and returns the trimmed response body. Any connection or
	 * protocol failure propagates as an exception, and both callers catch it. A null listener is
	 * allowed, because ProgressOutputStream checks it before each callback.
	 */
	public static String postEntity(String url, MultipartEntityBuilder entity, String taskName, ProgressListener listener) throws Exception
	{
		HttpClient httpClient = FeedbackSender.createHttpClient();

		HttpPost request = new HttpPost(url);

		ProgressHttpEntity wrappedEntity = new ProgressHttpEntity(entity.build(), taskName, listener);
		request.setEntity(wrappedEntity);

		HttpResponse response = httpClient.execute(request);

		return readResponseBody(response);
	}


	/**
	 * Reads the reply line by line, rejoins the lines with "\n", then trims, so leading and
	 * trailing whitespace, including the final newline, is dropped. The text is decoded with the
	 * platform default charset, since the InputStreamReader is built without one.
	 */
	public static String readResponseBody(HttpResponse response) throws IOException
	{
		BufferedReader reader;
		String ret = "";
		reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		String line;
		while ((line = reader.readLine()) != null)
		{
		    ret += line + "\n";
		}
		return ret.trim();
	}

	
	/**
	 * Uploads one log file and reports a result code through listener.onComplete. It reports -1
	 * when the file does not exist; no upload is tried then, so onUploadStart never fires. It
	 * reports 0 when the reply contains "The log has been saved". It reports -3 otherwise, which
	 * includes a null base URL and an exception during the post. onComplete is called on every
	 * path whenever a listener is given.
	 */
	public static void sendLogs(String logFilePath, ProgressListener listener, boolean shouldDeleteAfter)
	{
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        int result;
        
        //add the log file
        File logFile = new File(logFilePath);
    	if (logFile.exists())
        {
    		// The file goes as a text/plain binary part whose filename is the full path that was
    		// passed in.
    		entity.addBinaryBody(dataFolder + logPrefix + logFileDataField, logFile, ContentType.TEXT_PLAIN, logFilePath);
    		
            //add the other fields manually -- attach device info as well
            entity.addTextBody(dataFolder + logPrefix + manufacturerField, Build.MANUFACTURER);
            entity.addTextBody(dataFolder + logPrefix + modelField, Build.MODEL);
            entity.addTextBody(dataFolder + logPrefix + productField, Build.PRODUCT);
            entity.addTextBody(dataFolder + logPrefix + deviceField, Build.DEVICE);
            entity.addTextBody(dataFolder + logPrefix + brandField, Build.BRAND);
            entity.addTextBody(dataFolder + logPrefix + releasedVersionField, Build.VERSION.RELEASE);
            entity.addTextBody(dataFolder + logPrefix + sdkIntField, Integer.toString(Build.VERSION.SDK_INT));
            entity.addTextBody(dataFolder + logPrefix + cpuAbiField, Build.CPU_ABI);
            // When no MAC is found for the local IP, the all-F address is sent instead, so the
            // field is never missing.
            String mac = NetworkUtils.getMacForIp(NetworkUtils.getLocalIpAddress(), ":");
            if (mac == null)
            {
            	mac = "FF:FF:FF:FF:FF:FF";
            }
            entity.addTextBody(dataFolder + logPrefix + macAddressField, mac);
            String keyValue = decrypt(null, "logs", "j2OHZ35kp78MC8dl6cPOszvZnydLBGblGRoJrVi5S8ekNRPCN64J2D8FuH3HkroZAShCLq2BNET+9lwfq2MrRg==");
            String secretValue = decrypt(null, "logs", "j2OHZ35hu89RI8df2tQFrjqExyqNPUspBOqWjZi0C7jpWYRBI64H1N5IoB8WjvoJvUQGEdVx7q7EO9hRS81UjrbYYXxCduWWXBYWhcwa3iQAj4xKiqHS1MzPgznFzgWKfqY2W1MNlwxDVHwnT5+2HK==");
            // decrypt may return null; the field is then left out rather than sent empty.
            if (keyValue != null)
            {
            	entity.addTextBody(dataFolder + logPrefix + keyField, keyValue);
            }
            if (secretValue != null)
            {
            	entity.addTextBody(dataFolder + logPrefix + secretField, secretValue);
            }
            
            String baseUrl = decrypt(null, "logs", "j2OHZ35kp78MC8dl6cPOszvZnydLBGblGRoJrVi5S8ekNRPCN64J2D8FuH3HkroZvOFnqOyJX49YERlo4Er3Tu24As02HJ9q+0k5D+O1QNothfJN6RNQ3kqS4+YSSRo/+YCOsybgmIJucP/sSbKcZA==");
            String responseString = "";
            // With no base URL nothing is posted and responseString stays "", which gives -3.
            if (baseUrl != null)
            {
                try
                {
                    String url_str = baseUrl + "logs/";
                    
                    // onUploadStart fires only when an upload is actually attempted.
                    if (listener != null) { listener.onUploadStart(); }

                	responseString = FeedbackSender.postEntity(url_str, entity, "Sending Log", listener);
                }
                catch (Exception e)
                {
                	// Failures are only printed; the empty response then gives -3 below.
                	e.printStackTrace();
                }
            }
            
            result = responseString.contains("The log has been saved") ? 0 : -3;
            
        	// Deletion happens whether or not the upload succeeded.
        	if (shouldDeleteAfter)
        	{
        		if (logFile != null && logFile.exists())
        		{
        			logFile.delete();
        		}
        	}
        }
    	else
    	{
    		result = -1;
    	}
    	
    	if (listener != null) { listener.onComplete(result); }
	}
	
	/**
	 * Uses the same form layout as sendLogs under the [Feedback] prefix, with the user's four
	 * values first. It posts to the feedbacks/ path with no progress listener, and its outcome is
	 * neither returned nor reported.
	 */
	public static void sendFeedbackForm(String username, String email, String subject, String description)
	{
        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        
        entity.addTextBody(dataFolder + feedbackPrefix + usernameField, username);
        entity.addTextBody(dataFolder + feedbackPrefix + emailField, email);
        entity.addTextBody(dataFolder + feedbackPrefix + subjectField, subject);
        entity.addTextBody(dataFolder + feedbackPrefix + descriptionField, description);

        //add device info
        entity.addTextBody(dataFolder + feedbackPrefix + manufacturerField, Build.MANUFACTURER);
        entity.addTextBody(dataFolder + feedbackPrefix + modelField, Build.MODEL);
        entity.addTextBody(dataFolder + feedbackPrefix + productField, Build.PRODUCT);
        entity.addTextBody(dataFolder + feedbackPrefix + deviceField, Build.DEVICE);
        entity.addTextBody(dataFolder + feedbackPrefix + brandField, Build.BRAND);
        entity.addTextBody(dataFolder + feedbackPrefix + releasedVersionField, Build.VERSION.RELEASE);
        entity.addTextBody(dataFolder + feedbackPrefix + sdkIntField, Integer.toString(Build.VERSION.SDK_INT));
        entity.addTextBody(dataFolder + feedbackPrefix + cpuAbiField, Build.CPU_ABI);
        
        String mac = NetworkUtils.getMacForIp(NetworkUtils.getLocalIpAddress(), ":");
        if (mac == null)
        {
        	mac = "FF:FF:FF:FF:FF:FF";
        }
        entity.addTextBody(dataFolder + feedbackPrefix + macAddressField, mac);
        
        String keyValue = decrypt(null, "logs", "j2OHZ35kp78MC8dl6cPOszvZnydLBGblGRoJrVi5S8ekNRPCN64J2D8FuH3HkroZAShCLq2BNET+9lwfq2MrRg==");
        String secretValue = decrypt(null, "logs", "j2OHZ35hu89RI8df2tQFrjqExyqNPUspBOqWjZi0C7jpWYRBI64H1N5IoB8WjvoJvUQGEdVx7q7EO9hRS81UjrbYYXxCduWWXBYWhcwa3iQAj4xKiqHS1MzPgznFzgWKfqY2W1MNlwxDVHwnT5+2HK==");
        if (keyValue != null)
        {
        	entity.addTextBody(dataFolder + feedbackPrefix + keyField, keyValue);
        }
        if (secretValue != null)
        {
        	entity.addTextBody(dataFolder + feedbackPrefix + secretField, secretValue);
        }

        String baseUrl = decrypt(null, "logs", "j2OHZ35kp78MC8dl6cPOszvZnydLBGblGRoJrVi5S8ekNRPCN64J2D8FuH3HkroZvOFnqOyJX49YERlo4Er3Tu24As02HJ9q+0k5D+O1QNothfJN6RNQ3kqS4+YSSRo/+YCOsybgmIJucP/sSbKcZA==");
        String responseString = "";
        if (baseUrl != null)
        {
            try
            {
                String url_str = baseUrl + "feedbacks/";

            	responseString = FeedbackSender.postEntity(url_str, entity, "Sending Feedback", null);
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
        }
        
        boolean success = responseString.contains("The feedback has been saved");
    	
	}
	
	/**
	 * Returns at once; the upload and every listener callback run later on the task's worker
	 * thread.
	 */
	public static void sendLogsAsync(String logFilePath, ProgressListener listener, boolean shouldDeleteAfter)
	{
		new LogSendTask(logFilePath, listener, shouldDeleteAfter).execute();
	}
	
	/**
	 * Fire-and-forget: nothing tells the caller whether the feedback was saved.
	 */
	public static void sendFeedback(String username, String email, String subject, String description)
	{
		new FeedbackSendTask(username, email, subject, description).execute();
	}
	
    /**
     * Creates a new client and connection manager for each post, with plain sockets on port 80 for
     * http and the default SSL socket factory on port 443 for https.
     */
    private static HttpClient createHttpClient()
    {
        // sets up parameters
        BasicHttpParams params = new BasicHttpParams();
     
        // registers schemes for both HTTP and HTTPS
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
     
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(manager, params);
    }
    
    private static String decrypt(Context context, String key, String payload)
    {
    	return (new StringObfuscator(null)).decryptValue(key, payload);
    }
}
