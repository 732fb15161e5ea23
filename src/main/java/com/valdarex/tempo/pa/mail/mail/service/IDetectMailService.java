/*
 * Two detection entry points that each return a boolean.
 */
package com.valdarex.tempo.pa.mail.mail.service;

public interface IDetectMailService {

    boolean detect();

    boolean newDetect();
}
