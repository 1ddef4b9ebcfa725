/*
 * Lets an in-flight PDF download be stopped with one cancel call.
 */
package com.dorvotro.models.crawling;

public interface AbstractPdfDownloader {

    public void cancel();
}
