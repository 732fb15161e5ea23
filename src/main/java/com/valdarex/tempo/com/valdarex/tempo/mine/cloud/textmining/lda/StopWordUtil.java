/*
 * Loads a stop-word list from a classpath resource, decoded as UTF-8, adding one entry per line.
 * The demo main calls the loader and discards the result.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import java.io.InputStreamReader;

public class StopWordUtil {

	public static List<String> getStopWords(){
		List<String> list = new ArrayList<String>();
		BufferedReader br = null;
		try{
			InputStream ins = StopWordUtil.class.getResourceAsStream("/mine_cloud_textmining_lda_stopwords.txt");
			br = new BufferedReader(new InputStreamReader(ins, "utf-8"));
		    String line = br.readLine();
		    while(null != line ){
		        list.add(line);
		        line = br.readLine();
		    }
		}catch(Exception e){
			// Any failure, such as a missing resource, is only printed. The caller still gets the
			// lines read so far, possibly an empty list.
			e.printStackTrace();
		}finally{
			try {
				if(br!=null){
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	public static void main(String[] args) {
		StopWordUtil.getStopWords();
	}
}
