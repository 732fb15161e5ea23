/*
 * Turns a throwable into a ResultException that holds a stack-trace message, an error code and
 * optional parameters. process first fills the message through processNormal. It then walks up to
 * three levels of the cause chain, looking for a MineException with a non-blank code or a
 * FlowExecuteError whose error class is OutOfMemoryError or StackOverflowError. If neither turns
 * up, matchParticularError checks the outermost message against known Spark failure texts. When
 * nothing matches, the code stays null.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.operator.exception.FlowExecuteError;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MineExceptionHandler {
	private MineExceptionHandler(){ }
	
	public static ResultException process(Throwable e){
		ResultException result = new ResultException();
		processNormal(e, result);
		
	    Throwable cause = e;
	    boolean flag = false;
	    // walk at most three levels of the cause chain looking for a known error code
	    for(int i = 0; i < 3; i++){
	    	System.out.println("process: " + cause);
	    	if(cause instanceof MineException){
	    		MineException ae = (MineException) cause;
	    		// Only a non-blank code ends the walk. A blank-coded MineException falls through
	    		// to its cause, so a blank wrapper around a coded MineException yields the inner
	    		// code.
	    		if(StringUtils.isNotBlank(ae.getCode())){ 
	    			result.setCode(ae.getCode());
	    			result.setParam(ae.getCustomMessages());
	    			flag = true;
	    			break;
	    		}
	    	}
	    	else if(cause instanceof FlowExecuteError){
	    		FlowExecuteError error = (FlowExecuteError)cause;
	    		// The class objects are compared by identity, so a subclass of either error does
	    		// not match here.
	    		if(error.getErrorClass() == OutOfMemoryError.class || error.getErrorClass() == StackOverflowError.class){
	    			result.setCode("RUN-E001");
	    			flag = true;
	    			break;
	    		}
	    	}
	    	
	    	cause = cause.getCause();
	    	// A chain shorter than three levels ends the loop early at the first null cause.
	    	if(cause == null){
	    		break;
	    	}
	    }
	    
	    if(!flag){
	    	// Only the outermost throwable's message is tested. The code is set inside
	    	// matchParticularError itself.
	    	if(matchParticularError(e, result)){
	    		
	    	}
	    }

	    return result;
	}
	
	
	// maps known Spark failure messages to error codes
	private static boolean matchParticularError(Throwable cause, ResultException result){
		String message = cause.getMessage();
		// A throwable without a message gets no code from this path.
		if(null == message) return false;
		
		System.out.println("Match Error: " + message);
		
		if(message.indexOf("Executor heartbeat timed out") >= 0){
			result.setCode("RUN-E001");
			return true;
		}
		if(message.indexOf("SparkContext was shut down") >= 0){
			result.setCode("RUN-E001");
			return true;
		}
		// String.matches needs the whole string to match, so the leading and trailing [\s\S]* let
		// the phrase sit anywhere, across newlines too. For example, "...Job 12 cancelled because
		// Stage 3.0 was cancelled..." matches.
		if(message.matches("[\\s\\S]*Job \\d+ cancelled because Stage [\\d\\.]+ was cancelled[\\s\\S]*")){
			result.setCode("RUN-E001");
			return true;
		}
		if(message.indexOf("Cannot call methods on a stopped SparkContext") >= 0){
			// Checks run in order and the first hit wins. This is the only text mapped to
			// RUN-E002; every other match gives RUN-E001.
			result.setCode("RUN-E002");
			return true;
		}
		if(message.indexOf("has failed the maximum allowable number of times") >= 0){
			result.setCode("RUN-E001");
			return true;
		}
		if(message.indexOf("Container exited with a non-zero exit code 143") >= 0){
			result.setCode("RUN-E001");
			return true;
		}
		// All three fragments must appear in the same message.
		if(message.indexOf("FileNotFoundException") >= 0 && message.indexOf("blockmgr-") >= 0 && message.indexOf("temp_shuffle_") >= 0){ 
			result.setCode("RUN-E001");
			return true;
		}
		
		if(message.indexOf("Missing an output location for shuffle") >= 0){
			result.setCode("RUN-E001");
			return true;
		}
		
		return false;
	}

	public static void processNormal(Throwable e, ResultException result){
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		if(e instanceof FlowExecuteError){
			// For a FlowExecuteError the wrapped cause's trace is printed instead of the
			// wrapper's, so getCause() must be non-null here.
			e.getCause().printStackTrace(p);
		}else{
			e.printStackTrace(p);
		}
		
		p.close();
		String[] rows = sw.toString().split("\n");

		int BUFFER_SIZE = 512;
		// A trace of more than 512 lines is cut to its first 512 lines plus one fixed notice line.
		// For example, 800 rows become 513.
		if(rows.length > BUFFER_SIZE){
			String[] buffer = new String[BUFFER_SIZE + 1];
			System.arraycopy(rows, 0, buffer, 0, BUFFER_SIZE);
			buffer[buffer.length - 1] = "其余堆栈信息请查看日志文件";
			result.setMessage(StringUtils.join(buffer, "\n"));
		}
		else{
			result.setMessage(sw.toString());
		}
	}
}
