/*
 * Reads one HTTP request or response from a stream, parsing the start line and headers and holding
 * the body in data. In synchronous mode the constructor reads until the whole Content-Length body
 * is in data. In async mode it returns after the headers with one buffer holding whatever body
 * bytes came with them, and the caller pulls the rest through GetDataAsync. SetHeader and
 * RemoveHeader edit headers, and toString serialises the message, with the body only in
 * synchronous mode.
 */
package ro.garnerio.android.player.proxy;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HTTPMessage
{
	public static int BUFFER_SIZE = 4096;
	
	String method;
	String file;
	String proto;
	
	public String code;
	String desc;
	
	/**
	 * headers maps lowercase names to values for lookup, headerKeys maps them back to the original
	 * spelling for output; a repeated header keeps its last value.
	 */
	HashMap<String,String> headers;
	HashMap<String,String> headerKeys;
	public byte[] data;
	/**
	 * Body bytes in data: in async mode those not yet returned by GetDataAsync, otherwise the
	 * total read.
	 */
	int readLength;
	public int totalReadLength;
	public int contentLength;
	
	InputStream stream;
	boolean isRequest;
	boolean isAsync;
	
	boolean gotHeaders;
	
	public HTTPMessage(InputStream input, boolean isRequest, boolean isAsync) throws IOException
	{
		headers = new HashMap<String,String>();
		headerKeys = new HashMap<String,String>();
		stream = input;	
		this.isRequest = isRequest;
		this.isAsync = isAsync;
		gotHeaders = false;
		totalReadLength = 0;
		contentLength = 0;
		
		byte[] buff = new byte[BUFFER_SIZE];
		StringBuilder str = new StringBuilder();
		while(true)
		{
			int read = stream.read(buff);
			if(read == -1)
				throw new EOFException("Stream ended before message was complete");
			if(!gotHeaders)
			{				
				int start = str.length();
				str.append(new String(buff, 0, 0, read));
				// The search covers all accumulated text, so the blank line may straddle reads;
				// bodyStart turns its position into an index in the current buff.
				int pos = str.indexOf("\r\n\r\n");
				if(pos != -1)
				{
					gotHeaders = true;
					contentLength = ParseHeaders(str.substring(0, pos));							
					
					if(contentLength > 0)
					{
						// Synchronous mode starts with at most one buffer and grows it as the body
						// arrives.
						data = new byte[isAsync ? BUFFER_SIZE : Math.min(contentLength, BUFFER_SIZE)];
						int bodyStart = pos + 4 - start;
						if(bodyStart >= 0 && bodyStart < read)
						{
							final int size = Math.min(read - bodyStart, data.length);
							System.arraycopy(buff, bodyStart, data, readLength, size);
							readLength = size;
						}
					}
					if(isAsync || contentLength <= 0 || readLength >= contentLength)
						break;
				}
			}
			else
			{
				final int size = Math.min(read, contentLength - readLength);
				if(readLength + size > data.length)
					data = Arrays.copyOf(data, (int)Math.min((long)contentLength, Math.max(2L * data.length, (long)readLength + size)));
				System.arraycopy(buff, 0, data, readLength, size);
				readLength += size;
				if(readLength >= contentLength)
					break;
			}
		}
	}
	
	/**
	 * Returns -1 when the start line has fewer than three space-separated parts and 0 without a
	 * Content-Length header; a reason phrase containing spaces is rejoined.
	 */
	private int ParseHeaders(String header) throws IOException
	{
		headers = new HashMap<String,String>();
		headerKeys = new HashMap<String,String>();
		
		BufferedReader br = new BufferedReader(new StringReader(header));
		
		String[] parts = br.readLine().split(" ");
		if(parts.length < 3)
			return -1;

		if(isRequest)
		{
			method = parts[0].trim();
			file = parts[1].trim();
			proto = parts[2].trim();
		}
		else
		{
			proto = parts[0].trim();
			code = parts[1].trim(); 
			desc = parts[2].trim();
			for(int i = 3;i<parts.length;i++)
				desc += " " + parts[i].trim();
		}
		
		String l = null;		
		while((l = br.readLine()) != null)
		{
			String[] str = l.split(":", 2);
			if(str.length == 2)
			{
				headers.put(str[0].trim().toLowerCase(),str[1].trim());
				headerKeys.put(str[0].trim().toLowerCase(),str[0].trim());
			}
		}
		
		String contentLength = headers.get("content-length");
		return (contentLength != null ? Integer.parseInt(contentLength) : 0);
	}
	
	public void SetHeader(String name, String value)
	{
		headers.put(name.trim().toLowerCase(), value.trim());
		headerKeys.put(name.trim().toLowerCase(), name.trim());
	}
	
	public void RemoveHeader(String name)
	{
		headers.remove(name.trim().toLowerCase());
		headerKeys.remove(name.trim().toLowerCase());
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		if(isRequest)
		{
			sb.append(method + " " + file + " " + proto + "\r\n");
		}
		else
		{
			sb.append(proto + " " + code + " " + desc + "\r\n");			
		}
			
		for(Map.Entry<String,String> e:headers.entrySet())
		{
			sb.append(headerKeys.get(e.getKey()) + ": " + e.getValue() + "\r\n");
		}
		sb.append("\r\n");
		
		// Each body byte becomes one char.
		if(!isAsync && data != null)
			sb.append(new String(data, 0, 0, data.length));
		
		return sb.toString();
	}
	
	/**
	 * Returns first the body bytes that arrived with the headers, then bytes read directly into
	 * data; the caller uses data[0..result). Returns -1 once totalReadLength reaches
	 * contentLength.
	 */
	public int GetDataAsync() throws IOException
	{
		if(totalReadLength >= contentLength)
			return -1;
		
		if(readLength > 0)
		{
			totalReadLength += readLength;
			int result = readLength;
			readLength = 0;
			return result;
		}
		
		int result = stream.read(data);
		totalReadLength += result;
		return result;
	}
}
