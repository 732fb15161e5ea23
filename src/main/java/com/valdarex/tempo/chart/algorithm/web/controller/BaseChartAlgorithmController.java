/*
 * Empty abstract superclass that ChartFitterController extends without inheriting any members.
 */
package com.valdarex.tempo.chart.algorithm.web.controller;

abstract public class BaseChartAlgorithmController {

}
