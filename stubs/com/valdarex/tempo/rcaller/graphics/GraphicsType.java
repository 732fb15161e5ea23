/*
 * Stand-in for com.valdarex.tempo.rcaller.graphics.GraphicsType, from a repackaged RCaller that no
 * package registry serves (RCaller itself is served as com.github.jbytecode:RCaller, whose graphics
 * types lack svg). The name of each constant is the R graphics device and the file extension.
 */
package com.valdarex.tempo.rcaller.graphics;

public enum GraphicsType {
	png, svg
}
