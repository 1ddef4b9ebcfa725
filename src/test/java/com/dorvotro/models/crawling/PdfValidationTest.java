/*
 * Writes good and broken files, with PDFBox or by hand, and checks that PdfValidation.check marks
 * each one valid or invalid with the expected reason string.
 */
package com.dorvotro.models.crawling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PdfValidationTest {

    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    /** A PDF of the given pages, protected by the user password if it is not null. */
    static File writePdf(File file, int pages, String userPassword) throws Exception {
        // Try-with-resources closes the document after saving, also when protect or save throws.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            if (userPassword != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", userPassword, new AccessPermission());
                // The key length is set on the policy before protect applies it; a file with a
                // user password gives the "need input password" case below.
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(file);
        }
        return file;
    }

    /** A PDF encrypted by a security handler that no reader knows. */
    private File writeUnknownEncryptionPdf() throws Exception {
        // A catalog, an empty page tree and an encryption dictionary whose Filter names a handler
        // other than the standard one.
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[]/Count 0>>", "<</Filter/OtherSecurity/V 1>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // Four entries: the free entry for object 0 and one for each of the three objects.
        StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each offset is taken before its object is appended, so it points at that object's
            // first character, padded to the ten digits a cross-reference entry uses.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // The table begins where the last object ends, and startxref gives this offset.
        int xrefOffset = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 4/Root 1 0 R/Encrypt 3 0 R/ID[<01><01>]>>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        File file = mFolder.newFile("other-encryption.pdf");
        // ISO-8859-1 writes each char as one byte, so the char counts used for offsets equal byte
        // offsets.
        FileUtils.writeStringToFile(file, pdf.toString(), StandardCharsets.ISO_8859_1);
        return file;
    }

    private static void assertInvalid(String reason, File file) {
        PdfValidation validation = PdfValidation.check(file);
        assertFalse(validation.isValid);
        assertEquals(reason, validation.invalidReason);
    }

    @Test
    public void aPdfWithPagesPassesAndEachBrokenFileFailsWithItsReason() throws Exception {
        PdfValidation valid = PdfValidation.check(writePdf(mFolder.newFile("article.pdf"), 3, null));
        assertTrue(valid.isValid);
        // A valid file has an empty reason, not null.
        assertEquals("", valid.invalidReason);

        // A library's sign-in page saved in place of the PDF.
        File html = mFolder.newFile("login.pdf");
        FileUtils.writeStringToFile(html, "<html><body>Please sign in</body></html>", StandardCharsets.UTF_8);
        assertInvalid("damaged or invalid format", html);
        assertInvalid("need input password", writePdf(mFolder.newFile("locked.pdf"), 1, "secret"));
        assertInvalid("unknown encryption", writeUnknownEncryptionPdf());
        // Zero pages is a well-formed PDF that still fails, with the count in the reason.
        assertInvalid("invalid page count: 0", writePdf(mFolder.newFile("empty.pdf"), 0, null));
        // Unlike the files from newFile, this one is never created.
        assertInvalid("access denied or invalid file path", new File(mFolder.getRoot(), "missing.pdf"));
    }
}
