/*
 * Handles digest authentication. createChallenge makes a fresh nonce and the header text that
 * carries it, and verify checks a client's Authorization header against that nonce, the realm, the
 * request URI and the password. The outcome is kept in the authorized flag, which
 * needsAuthentication consults, so a failed verify clears an earlier success. A new challenge
 * replaces the nonce, so responses to older challenges stop verifying.
 */
package com.qualanor.airbuddy.airplay;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class DigestAuth {
    private boolean required = false;
    private boolean authorized = false;
    private String password = null;
    private String realm = "";
    private String nonce = "";
    
    public void setRealm(final String value) {
    	realm = value;
    }
    
    public void setPassword(final String pass) {
    	password = pass;
    }
    
    public void setRequired(final boolean value) {
    	required = value;
    }
    
    public boolean needsAuthentication() {
        // True only when a password is set, a password is required and no verify has yet
        // succeeded.
        return null != this.password && (this.required && !this.authorized);
    }
    
    public String createChallenge() {
    	// The nonce is the 32-character MD5 hex of a random double's string form, giving a header
    	// such as Digest realm="r", nonce="<32 hex chars>".
    	nonce = md5Hex(Double.valueOf(new SecureRandom().nextDouble()).toString());
        return "Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"";
    }
    
    public boolean verify(final String authorization, final String method, final String uri) {
        return checkResponse(realm, nonce, authorization, password, method, uri);
    }
    
    boolean checkResponse(final String realm, final String nonce, final String authorization, final String pass, final String method, final String uri) {
    	boolean result = false;
    	boolean valid = true;
    	
    	// A null header parses to an empty map, so the username check below also fails. Each later
    	// check runs only while every check before it has passed.
    	Map params = parseParams(authorization);
    	if (null == authorization) {
    		valid = false;
    	}
    	
    	String username = (String)params.get("username");
    	if (null == username || username.isEmpty()) {
    		valid = false;
    	}
    	
    	if (valid) {
    		// Check the realm is correct
    		String temp = (String)params.get("realm");
    		if (null == temp || !temp.equals(realm)) {
    			valid = false;
    		}
    	}
    	
    	if (valid) {
    		// Check that the nonce is correct
    		String temp = (String)params.get("nonce");
    		if (null == temp || null == nonce || !nonce.equals(temp)) {
    			valid = false;
    		}
    	}
    	
    	if (valid) {
    		// Check the uri matches; the signed uri may carry the query that the path lacks
    		String temp = (String)params.get("uri");
    		// Only the part of the header URI before the first '?' must equal the request URI, so
    		// "/play?x=1" matches "/play".
    		if (null == temp || null == uri || !uri.equals(temp.split("\\?")[0])) {
    			valid = false;
    		}
    	}
    	
    	if (valid) {
    		// The realm, nonce and uri used here come from the header and have already been
    		// checked against the expected values.
    		String calcResponse = computeResponse(params, username, pass, method, (String)params.get("uri"));
    		String response = (String)params.get("response");
    		if (response != null && response.equals(calcResponse)) {
    			result = valid;
    		}
    	} else {
    		result = valid;
    	}
    	
    	// Stored on every call, so any failed check resets a previous success.
    	this.authorized = result;
        return this.authorized;
    }
    
    /**
     * Example: Digest username="u", nonce="n" loses the scheme at the first space. The rest splits
     * on the quote-comma-space boundary into username="u and nonce="n", each piece is cut at ="
     * and the trailing quote is stripped, giving username->u and nonce->n. Pieces without =" are
     * skipped, and CRLF is turned into a space first.
     */
    protected Map parseParams(final String authorization) {
        Map params = new HashMap();
        if (null != authorization && authorization.indexOf(' ') != -1) {
            int offset = authorization.indexOf(' ');
            authorization.substring(0, offset);
            String paramString = authorization.substring(offset + 1).replaceAll("\r\n", " ");
            String[] list = paramString.split("\", ");
            for (int i = 0; i < list.length; ++i) {
            	offset = list[i].indexOf("=\"");
            	if (offset == -1) {
            		continue;
            	}
            	String key = list[i].substring(0, offset);
            	String value = list[i].substring(offset + 2);
                if ('\"' == value.charAt(value.length() - 1)) {
                    value = value.substring(0, value.length() - 1);
                }
                params.put(key, value);
            }
        }
        return params;
    }
    
    protected String computeResponse(final Map digestParams, final String userName, final String pass, final String method, final String uri) {
    	final String realm = (String)digestParams.get("realm");
    	final String nonce = (String)digestParams.get("nonce");
    	final String A1 = userName + ':' + realm + ':' + pass;
    	final String A2 = method + ':' + uri;
        // The result is MD5(MD5(user:realm:pass):nonce:MD5(method:uri)), with the realm and nonce
        // taken from the header. For example, user "u", realm "r" and pass "p" give A1 "u:r:p",
        // and POST with "/x" gives A2 "POST:/x".
        return md5Hex(md5Hex(A1) + ":" + nonce + ':' + md5Hex(A2));
    }
    
    protected String md5Hex(final String text) {
        byte[] body = null;
        try {
            body = text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            // Falls back to the platform's default charset.
            body = text.getBytes();
        }
        char[] HEX_DIGITS = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        
        String response = null;
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(body);
            byte[] hashBytes = digester.digest();
            
            char[] hash = new char[32];
            // Each of the 16 digest bytes becomes two lowercase hex chars, high nibble first. For
            // 0xAB, the sign-extended int still gives 0xA after >>>4 & 0xF, so the output is "ab".
            for (int i = 0, j = 0; i < 16; ++i, j = j + 2) {
            	byte hashByte = hashBytes[i];
                hash[j] = HEX_DIGITS[(hashByte >>> 4 & 0xF)];
                hash[j + 1] = HEX_DIGITS[(hashByte & 0xF)];
            }
            response = new String(hash);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null when MD5 is unavailable.
        return response;
    }
}
