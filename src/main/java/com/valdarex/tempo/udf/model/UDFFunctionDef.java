/*
 * Mutable data holder describing one callable function: an identifier, the full Java class name
 * and method name to call, the parameter list and return type as strings, and an object instance
 * to call it on. Fields start as null and are set only through the setters, with no checks.
 */
package com.valdarex.tempo.udf.model;

import java.util.List;

public class UDFFunctionDef {

    private String functionId;

    private String javaClassFullName;

    private String javaFunctionName;

    /**
     * The setter stores the caller's list reference as given, so later changes the caller makes to
     * that list show through the getter.
     */
    private List<String> functionPamars;

    private String returnType;

    /**
     * Typed as plain Object, so nothing here ties this instance to the class named in
     * javaClassFullName; callers must keep the two consistent.
     */
    private Object classInst;

    public String getFunctionId() {
        return functionId;
    }

    public void setFunctionId(String functionId) {
        this.functionId = functionId;
    }

    public String getJavaClassFullName() {
        return javaClassFullName;
    }

    public void setJavaClassFullName(String javaClassFullName) {
        this.javaClassFullName = javaClassFullName;
    }

    public String getJavaFunctionName() {
        return javaFunctionName;
    }

    public void setJavaFunctionName(String javaFunctionName) {
        this.javaFunctionName = javaFunctionName;
    }

    public List<String> getFunctionPamars() {
        return functionPamars;
    }

    public void setFunctionPamars(List<String> functionPamars) {
        this.functionPamars = functionPamars;
    }

    public String getReturnType() {
        return returnType;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public Object getClassInst() {
        return classInst;
    }

    public void setClassInst(Object classInst) {
        this.classInst = classInst;
    }
}
