/*
 * Checks that RefworksData renders the shared test article as RefWorks tagged text, with one
 * CRLF-terminated "TAG value" line per field, one A1 line for each author, and a fixed NO note at
 * the end.
 */
package com.dorvotro.models.sharing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RefworksDataTest {

    @Test
    public void anArticleBecomesRefworksTaggedFormat() throws Exception {
        assertEquals("RT Journal Article\r\nSR 1\r\nYR 2015\r\nVO 12\r\nIS 2\r\nSN 1234-5678\r\n"
                        + "A1 Smith, Jane\r\nA1 Doe, John\r\nT1 On Tests\r\nSP 5\r\nOP 9\r\nDO 10.1000/tests.701\r\n"
                        + "UL https://dorvotro.com/articles/701\r\nJF Journal of Tests\r\nNO Exported from Dorvotro\r\n",
                new RefworksData(CitationServicesStandIn.article()).toRefworksTaggedFormat());
    }
}
