/*
 * Converts between strings and zlib-deflated bytes, and between byte arrays and gzip data, all in
 * memory. deflater encodes UTF-8 text that inflater decodes back, so the output of one is input
 * for the other. gz and ungz form a separate pair for gzip-wrapped data. Each method logs the
 * failures it catches and returns null instead of throwing.
 */
package com.zalrelor.uac.android.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class ZipUtils {
	
	private static final String TAG = "ZipUtils";

	/**
	 * Deflates until the stream is finished, so data that does not compress below its own size
	 * comes out whole.
	 */
	public static byte[] deflater(String buffer){
		if(isEmpty(buffer)){
			LogUtil.e(TAG, "buffer is empty while deflatering");
			return null;
		}
		try{
			byte[] input = buffer.getBytes("UTF-8");
			byte[] output = new byte[input.length];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The default Deflater writes the zlib header and checksum, which the default Inflater
			// in inflater expects.
			Deflater compresser = new Deflater();
			compresser.setInput(input);
			compresser.finish();
			// 输出缓冲可能放不下，循环到压缩结束
			while(!compresser.finished()){
				// Each pass writes at most output.length bytes. For example, a 10-byte input that
				// deflates to 18 bytes takes two passes, of 10 and then 8 bytes.
				data.write(output, 0, compresser.deflate(output));
			}
			// Releases the compressor's native memory; the Deflater is not reused.
			compresser.end();
			final int len = data.size();
			if(len>0){
				return data.toByteArray();
			}else{
				LogUtil.e(TAG, "deflate length is 0, failed");
			}
		}catch(UnsupportedEncodingException e){
			LogUtil.e(TAG, "deflate failed(UnsupportedEncodingException)", e);
		}
		return null;
	}
	
	/**
	 * Inflates until the stream is finished, so text that expands beyond the compressed length
	 * comes out whole. Input that ends before the stream does gives what was inflated so far.
	 */
	public static String inflater(byte[] buffer){
		if(isEmpty(buffer)){
			LogUtil.e(TAG, "buffer is empty while inflatering");
			return null;
		}
		try{
			// Input is non-empty here, so the buffer is at least one byte long.
			byte[] output = new byte[buffer.length];
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			Inflater decompresser = new Inflater();
			decompresser.setInput(buffer, 0, buffer.length);
			// 输出缓冲可能放不下，循环到解压结束（输入不全时停下）
			int n = 0;
			// Stops when the stream ends or inflate returns 0, which happens when input runs out
			// or a preset dictionary is needed. For example, 8 compressed bytes expanding to 20
			// come out as 8, 8 and then 4.
			while(!decompresser.finished() && (n = decompresser.inflate(output)) > 0){
				data.write(output, 0, n);
			}
			decompresser.end();
			final int len = data.size();
			if(len>0){
				// An inflated result of zero bytes gives null, not "".
				return new String(data.toByteArray(), 0, len, "UTF-8");
			}else{
				LogUtil.e(TAG, "inflate length is 0, failed");
			}
		}catch(UnsupportedEncodingException e){
			LogUtil.e(TAG, "inflate failed(UnsupportedEncodingException)", e);
		}catch(DataFormatException e){
			// Thrown for corrupt input or data that is not a zlib stream.
			LogUtil.e(TAG, "inflate failed(DataFormatException)", e);
		}
		return null;
	}

	/**
	 * Null data throws a NullPointerException from the ByteArrayInputStream constructor before the
	 * try, so it is not caught.
	 */
	public static byte[] gz(byte[] data){		
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		GZIPOutputStream gos = null;
		try{
			gos = new GZIPOutputStream(output);
			gos.write(data);
			// close must come before toByteArray, because it writes the last deflated bytes and
			// the gzip trailer; without it the output is cut short.
			gos.close();
			return output.toByteArray();
		}catch(IOException e){
			LogUtil.e(TAG, "gzip failed(IOException)", e);
		}finally{
			try{  
				if(null != gos){
					gos.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close GZIPOutputStream failed(Exception)", e);
			}
			try{
				if(null != input){
					input.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close ByteArrayInputStream failed(Exception)", e);
			}
			try{
				if(null != output){
					output.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close ByteArrayOutputStream failed(Exception)", e);
			}
		}
		return null;
	}
	
	public static byte[] ungz(byte[] data){
		// Null data throws before the try. Data without a gzip header makes the GZIPInputStream
		// constructor throw IOException, which yields null.
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		GZIPInputStream gis = null;
		try{
			gis = new GZIPInputStream(input);
			int n = 0;
			// 把压缩数据循环读取到字节数组，然后写入到输出流  
			byte[] buf = new byte[1024];
			// Reads at most 1024 bytes per pass, so a 3000-byte result takes at least three
			// passes. A stream cut short throws IOException and the partial output is dropped.
			while ((n = gis.read(buf)) > 0) {
				// 把读取的压缩数据写入到输出流  
				output.write(buf, 0, n);
			}
			return output.toByteArray();
		}catch(IOException e){
			LogUtil.e(TAG, "ungzip failed(IOException)", e);
		}finally{
			try{
				if(null != gis){
					gis.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close GZIPInputStream failed(Exception)", e);
			}
			try{
				if(null != input){
					input.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close ByteArrayInputStream failed(Exception)", e);
			}
			try{
				if(null != output){
					output.close();
				}
			}catch(Exception e){
				LogUtil.e(TAG, "close ByteArrayOutputStream failed(Exception)", e);
			}
		}
		return null;
	}
	
	private static boolean isEmpty(String s){
		return null==s || s.length()<=0;
	}
	
	/**
	 * Used by inflater; the String overload is used by deflater.
	 */
	private static boolean isEmpty(byte[] b){
		return null==b || b.length<=0;
	}
}
