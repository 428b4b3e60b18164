/*
 * Signs a PDF by rewriting the whole file with a zero-size signature field. signPdf walks back
 * from the final %%EOF to the cross-reference table and copies each listed object into memory. It
 * finds the catalog, the page tree and the first page, then adds an AcroForm, a widget and a
 * signature value holding a zero-filled Contents placeholder. It writes a new file with a fresh
 * cross-reference table and trailer. It then patches ByteRange with the real offsets, computes a
 * detached CMS signature over every byte outside the placeholder, and writes its hex into the
 * placeholder. Any missing marker throws PdfSignException.
 */
package app.checklist;

import android.content.Context;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.cms.CMSAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.util.StreamUtils;

import org.bouncycastle.cert.X509CertificateHolder;

import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.bouncycastle.cert.jcajce.JcaCertStore;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;

public class PdfSigner {

    /**
     * An inner, non-static class, so each instance is created within a PdfSigner. Its message is
     * the short marker text naming which parsing step failed.
     */
    public class PdfSignException extends Exception {
        public PdfSignException(String message) {
            super(message);
        }
    }

    /**
     * Defaults to SHA-256. write consumes and closes the stream, so a source can be written only
     * once.
     */
    static class InputStreamSource implements CMSTypedData {

        /**
         * Returned as the content type reported to the CMS generator. The one-argument constructor
         * sets it to the SHA-256 identifier.
         */
        private final ASN1ObjectIdentifier algorithmIdentifier;
        /**
         * The bytes to sign. They are consumed by the first write.
         */
        private       InputStream      stream;
        InputStreamSource(InputStream stream) {
            this(new ASN1ObjectIdentifier(CMSAlgorithm.SHA256.getId()), stream);
        }

        InputStreamSource(ASN1ObjectIdentifier algorithmIdentifier, InputStream stream) {
            this.algorithmIdentifier = algorithmIdentifier;
            this.stream = stream;
        }

        @Override
        public ASN1ObjectIdentifier getContentType() {
            return algorithmIdentifier;
        }

        @Override
        public void write(OutputStream outputStream) throws IOException {
            StreamUtils.copyCapped(stream, outputStream);
            stream.close();
        }

        @Override
        public Object getContent() {
            return stream;
        }
    }


    /**
     * Turns the -1 not-found result of indexOfBytes or String.indexOf into a PdfSignException
     * carrying msg.
     */
    public void assertFound (int index, final String msg) throws PdfSignException {
        if (index == -1) {
            throw new PdfSignException(msg);
        }
    }

    /**
     * Scans whole one byte at a time from startIndex, forward or backward, for the UTF-8 bytes of
     * _delimiter. It returns the index of the match's first byte, or -1 once the scan runs past
     * either end. A position is tested only when the whole delimiter fits before the end of the
     * array, so a backward search may safely start at the last byte. An empty delimiter throws at
     * the first position visited.
     */
    public int indexOfBytes(final byte [] whole, final String _delimiter, int startIndex, boolean reverse) {
        final byte[] delimiter = _delimiter.getBytes(StandardCharsets.UTF_8);
        while (reverse ? startIndex >= 0 : startIndex < whole.length) {
            if (whole[startIndex] == delimiter[0] && startIndex <= whole.length - delimiter.length) {
                boolean found = true;
                for (int i = 1; i < delimiter.length; i++) {
                    if (whole[startIndex + i] != delimiter[i]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            startIndex = reverse ? startIndex - 1 : startIndex + 1;
        }
        // A forward scan stops at whole.length and a backward scan at -1, and both are reported as
        // -1.
        return startIndex == -1 || startIndex == whole.length ? -1 : startIndex;
    }

    /**
     * Copies the half-open range from..to. A to below from throws NegativeArraySizeException.
     */
    public byte [] copyRange(final byte [] data, int from, final int to) {
        final byte [] shortData = new byte[to - from];
        int index = 0;
        while (from < to) {
            shortData[index++] = data[from++];
        }
        return shortData;
    }

    public byte[] signPdf(final Context context, final byte [] unsigned, final String signerName, final PrivateKey pk, final Certificate cert, final ArrayList<Certificate> signerCerts) throws PdfSignException, IOException, CertificateEncodingException, OperatorCreationException, CMSException {

        // The search runs backward from the last byte, so the last %%EOF in the file is the one
        // used.
        final int locEof     = indexOfBytes(unsigned,"%%EOF", unsigned.length - 1, true);
        assertFound(locEof, "NO EOF");
        // Starting two bytes before %%EOF skips the LF that ends the offset line, so this finds
        // the LF before that line. For ...\n1234\n%%EOF with that LF at 10 and %%EOF at 16, the
        // number is read from 11 with length 16 - 2 - 10 = 4, giving 1234.
        final int locEol     = indexOfBytes(unsigned, "\n", locEof - 2, true);
        assertFound(locEol,"NO LF BEFORE EOF");
        final int xrefOffset = Integer.parseInt(new String(unsigned, locEol + 1, (locEof - 2) - locEol));
        // The first space after the xref keyword lies in the subsection header 0 N. The text
        // between that space and the next LF is N, the entry count.
        final int locXref    = indexOfBytes(unsigned, " ", xrefOffset, false);
        assertFound(locXref,"NO SPC AFTER XREF");
        final int locEolX    = indexOfBytes(unsigned, "\n", locXref, false);
        assertFound(locEolX,"NO EOL AFTER SPC");
        final String countText = new String(unsigned, locXref+1, locEolX - locXref - 1);
        final int nrxrefs    = Integer.parseInt(countText);
        // Three slots beyond the existing objects hold the new AcroForm, signature field and
        // signature value. They are numbered nrxrefs, nrxrefs + 1 and nrxrefs + 2.
        final int xrefsize   = nrxrefs + 3;
        final byte[][] objs  = new byte[xrefsize][];

        // Read objects into memory
        int nridx = locEolX + 1;
        // Entry i is taken as object i. Entry 0 is the free-list head and stays null. Every other
        // line starts with a byte offset, and the object is copied from there up to and including
        // its endobj keyword: endobjstart + 7 covers the leading LF and the six letters.
        for (int i = 0; i < nrxrefs; ++i) {
            final int locEolxref = indexOfBytes(unsigned, "\n", nridx, false);
            assertFound(locEolxref,"NO EOL XREF");
            final String xrefLine = new String(unsigned, nridx, locEolxref - nridx);
            nridx = locEolxref + 1;
            if (i > 0) {
                final int locSpc = xrefLine.indexOf(" ");
                assertFound(locSpc,"NO SPC IN LINE");
                final String offsetText = xrefLine.substring(0, locSpc);
                final int objOffset = Integer.parseInt(offsetText);
                final int endobjstart = indexOfBytes(unsigned, "\nendobj\n", objOffset, false);
                assertFound(endobjstart,"NO ENDOFOBJ");
                final int endobjend = endobjstart + 7;
                objs[i] = copyRange(unsigned, objOffset, endobjend);
            } else {
                objs[i] = null;
            }
        }
        // Skips the line after the last entry, which is the trailer keyword, so nridx lands on the
        // trailer dictionary.
        final int locEolXrefEnd = indexOfBytes(unsigned, "\n", nridx, false);

        assertFound(locEolXrefEnd,"NO EOL AFTER XREF");
        nridx = locEolXrefEnd + 1;

        final int locEolTrailer = indexOfBytes(unsigned, "\nstartxref\n", nridx, false);
        assertFound(locEolTrailer,"NO EOL AFTER TRAILER");
        // The trailer is the text up to the LF before startxref. It is reused further down for its
        // /Size value.
        final String trailer = new String(unsigned, nridx, locEolTrailer + 1 - nridx - 1);

        // References are read as the number after the key, up to the next space, so /Root N 0 R
        // gives N. The 6 is the length of the key with its space.
        final int locRoot = trailer.indexOf("/Root ");
        assertFound(locRoot,"NO ROOT IN TRAILER");

        final int locRoot2 = locRoot + 6;
        final int locRoot2Spc = trailer.indexOf(" ", locRoot2);
        assertFound(locRoot2Spc,"NO SPC IN ROOT");

        final String root2 = trailer.substring(locRoot2, locRoot2Spc);
        final int rootno = Integer.parseInt(root2);

        nridx = 0;
        // The catalog's /Pages reference gives the page-tree object and is read the same way. Here
        // 7 is the key length with its space.
        final int locPages1 = indexOfBytes(objs[rootno],"/Pages ", nridx, false);
        assertFound(locPages1,"NO PAGES IN CATALOG");

        final int locPages2 = indexOfBytes(objs[rootno]," ", locPages1+7, false);
        assertFound(locPages2,"NO SPC IN PAGES");

        final String pages2str = new String(objs[rootno], locPages1 + 7, (locPages2 - locPages1- 7));
        final int pagesno = Integer.parseInt(pages2str);

        nridx = 0;
        final int locKid1 = indexOfBytes(objs[pagesno], "/Kids [", nridx, false);
        assertFound(locKid1,"NO PAGE IN PAGES");

        // Skips any whitespace after /Kids [ so the first kid reference is read. Only that first
        // page receives the signature field.
        int i = 7;
        while (new String(new byte[]{objs[pagesno][locKid1 + i]}).trim().isEmpty()) {
            i += 1;
        }
        final int locKid2 = indexOfBytes(objs[pagesno], " ", locKid1+i,false);
        assertFound(locKid2,"NO SPC IN PAGE");

        final int pageno = Integer.parseInt((new String(objs[pagesno], locKid1+i, (locKid2 - locKid1 - i))).trim());
        final int numfidx = nrxrefs + 1;
        final int annotidx = nrxrefs + 2;



        // AcroForm object listing the signature field, with SigFlags 3.
        objs[nrxrefs] = String.format(Locale.US,"%d 0 obj\n<< /Fields [ %d 0 R ]/SigFlags 3 >>\nendobj", nrxrefs, numfidx).getBytes(StandardCharsets.UTF_8);

        // Signature widget annotation; its rect is 0 0 0 0.
        final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String dateStr = dateFormat.format(new Date()) + "+00'00'";
        // dateStr is shared with the signature object below, so both carry the same UTC time.
        objs[numfidx] = String.format(Locale.US, "%d 0 obj\n<< /M (D:%s)/T (Signature)/F 132/Rect [ 0 0 0 0 ]" +
                                      "/Type /Annot/FT /Sig/V %d 0 R/Subtype /Widget/P %d 0 R >>\nendobj",
                numfidx, dateStr, annotidx, pageno).getBytes(StandardCharsets.UTF_8);


        // objstart, the placeholder and objend are laid out back to back. Their lengths fix where
        // the Contents value and the ByteRange field fall in the output.
        final byte[] objstart = String.format(Locale.US,"%d 0 obj\n<< /Contents ", annotidx).getBytes(StandardCharsets.UTF_8);

        // Create a 8 KiB buffer for the signature of the document with PKCS7 + chain (a bit more).
        final String sghex = String.format("<%1$16384s>", "").replace(' ','0');
        // The ByteRange value starts as 81 spaces, so the real array can later be written over it
        // without moving any byte.
        final byte[] objend = String.format(Locale.US,"/Filter /Adobe.PPKLite/Reason ()" +
                                            "/M (D:%s)/SubFilter /adbe.pkcs7.detached" +
                                            "/Type /Sig/Location ()/Name (%s)/ByteRange %s>>\nendobj",
                                            dateStr, signerName, String.format("%1$81s", ""))
                .getBytes(StandardCharsets.UTF_8);

        // This is the offset of that 81-space field inside the signature object. It adds the
        // prefix, the placeholder, the position of /ByteRange in objend, and 11 for /ByteRange
        // plus its space.
        final int bytesLeftUntilRange = objstart.length + sghex.length() + indexOfBytes(objend, "/ByteRange", 0, false) + 11;
        final byte[] sghexBytes = sghex.getBytes(StandardCharsets.UTF_8);
        // Set the Signature object with content and changes.
        final byte[] sigobj = new byte[objstart.length + sghexBytes.length + objend.length];
        System.arraycopy(objstart, 0, sigobj, 0, objstart.length);
        System.arraycopy(sghexBytes, 0, sigobj, objstart.length, sghexBytes.length);
        System.arraycopy(objend, 0, sigobj, objstart.length + sghexBytes.length, objend.length);
        objs[annotidx] = sigobj;

        final int acrofLoc = indexOfBytes(objs[rootno], "<<", 0, false);
        assertFound(acrofLoc, "NO << IN ROOT");

        i = 2;
        while (new String(new byte[]{objs[rootno][acrofLoc + i]}).trim().isEmpty())
            i += 1;

        objs[rootno] = String.format(Locale.US,"%s/Acroform %d 0 R %s",
                                     new String(objs[rootno], 0, acrofLoc + i), nrxrefs,
                                     new String(objs[rootno], acrofLoc + i, objs[rootno].length - acrofLoc - i))
                .getBytes(StandardCharsets.UTF_8);

        // If the page already lists annotations, the field reference is added before the closing
        // bracket. Otherwise a new /Annots array is inserted right after the page dictionary's
        // opening <<.
        final int locAnnots = indexOfBytes(objs[pageno], "/Annots [", 0, false);
        if (locAnnots != -1) {
            final int locAnnotsEnd = indexOfBytes(objs[pageno], "]", locAnnots + 9, false);
            assertFound(locAnnotsEnd,"NO ANNOTS END");
            objs[pageno] = String.format(Locale.US,"%s %d 0 R %s",
                                         new String(objs[pageno], 0, locAnnotsEnd), numfidx,
                                         new String(objs[pageno], locAnnotsEnd, objs[pageno].length - locAnnotsEnd))
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            final int posArrow = indexOfBytes(objs[pageno], "<<", 0, false);
            objs[pageno] = String.format(Locale.US,"%s/Annots [ %d 0 R ] %s",
                                         new String(objs[pageno], 0, posArrow + 2), numfidx,
                                         new String(objs[pageno], posArrow + 2, objs[pageno].length - posArrow - 2))
                    .getBytes(StandardCharsets.UTF_8);
        }

        // The output keeps the original header line, then starts a comment line of four bytes in
        // 128..254. That range comes from 128 plus a value below 127, truncated to a byte.
        final int firstLine = indexOfBytes(unsigned, "\n", 0, false);
        ByteArrayOutputStream newUnsigned = new ByteArrayOutputStream();
        newUnsigned.write(unsigned, 0, firstLine);

        newUnsigned.write("\n".getBytes(StandardCharsets.UTF_8));
        newUnsigned.write("%".getBytes(StandardCharsets.UTF_8));

        final byte[] xintro = new byte[4];
        for (i = 0; i < 4; i++)
            xintro[i] = (byte) (128 + Math.random() * 127);

        newUnsigned.write(xintro);

        // The root object is written as a new catalog holding only the AcroForm, Pages and Version
        // entries, built from the saved object numbers.
        objs[rootno] = String.format(Locale.US,"%d 0 obj\n<< /AcroForm %d 0 R" +
                                                 "/Type /Catalog/Pages %d 0 R" +
                                                 "/Version /1.4 >>\nendobj",
                                               rootno, nrxrefs, pagesno).getBytes(StandardCharsets.UTF_8);

        // Each object is framed by LFs. Its recorded offset is the current size plus one, which
        // skips the leading LF so the offset points at the object number. A null slot records 0.
        final ArrayList<Integer> xrefs = new ArrayList<>();
        for (i = 0; i < objs.length; i++) {
            if (objs[i] == null) {
                xrefs.add(0);
                continue;
            }
            xrefs.add(newUnsigned.size() + 1);
            newUnsigned.write("\n".getBytes(StandardCharsets.UTF_8));
            newUnsigned.write(objs[i]);
            newUnsigned.write("\n".getBytes(StandardCharsets.UTF_8));
        }

        // The +1 points startxref at the x of xref, past the LF that is written first.
        final int newXrefOffset = newUnsigned.size() + 1;
        newUnsigned.write(
                String.format(Locale.US, "\nxref\n0 %d\n0000000000 65535 f \n", objs.length).getBytes(StandardCharsets.UTF_8));
        // Only slot 0 records 0, and it is already covered by the fixed free entry written above.
        for (int xref : xrefs) {
            if (xref == 0) continue;
            newUnsigned
                    .write(String.format(Locale.US, "%010d 00000 n \n", xref).getBytes(StandardCharsets.UTF_8));
        }

        // The trailer's /Size value is replaced by the new object count, and the rest is kept. If
        // the digits run to the end of the trailer, this throws, because nothing would follow
        // them.
        int index = trailer.indexOf("/Size ");
        assertFound(index,"NO SIZE IN TRAILER");
        final int locSizeIdx = index;
        index+=6;
        while (index < trailer.length() && Character.isDigit(trailer.charAt(index))) {
            index+=1;
        }
        if (index == trailer.length()) {
            throw new PdfSignException("NO SIZE END");
        }

        final String sred = trailer.substring(0, locSizeIdx + 6);
        final String sredend = trailer.substring(index);
        final String mytrailer = String.format(Locale.US,"%s%d%s", sred, objs.length, sredend);
        newUnsigned.write(String.format(Locale.US, "trailer\n%s\n", mytrailer).getBytes(StandardCharsets.UTF_8));

        newUnsigned.write(String.format(Locale.US, "startxref\n%d\n%%%%EOF\n", newXrefOffset).getBytes(StandardCharsets.UTF_8));

        // bfrstart is the offset of the placeholder's <, and bfrlen is the offset just past its >,
        // so the ranges are 0..bfrstart and bfrlen..end. With the signature object at 1000 and a
        // 22-byte prefix, bfrstart = 1022 and bfrlen = 1022 + 16386 = 17408. A 20000-byte file
        // then gives a second length of 2592.
        final int bfrstart = xrefs.get(annotidx) + objstart.length;

        final int bfrlen = bfrstart + sghexBytes.length;

        // Byterange.len2 = -Byterange.off2 + the total size of the document.
        final int range2len = newUnsigned.size() - bfrlen;

        final String br = String.format(Locale.US, "[ 0 %d %d %d ]", bfrstart, bfrlen, range2len);

        // The array is right-aligned to 81 characters, so it replaces the blank field exactly and
        // no offset computed above changes.
        final byte[] newsig = String.format("%" + 81 + "s", br).getBytes(StandardCharsets.UTF_8);

        final byte[] allDataUnsigned = newUnsigned.toByteArray();

        System.arraycopy(newsig, 0, allDataUnsigned, xrefs.get(annotidx) + bytesLeftUntilRange, newsig.length);

        // The signed data is the file with the placeholder bytes cut out, matching the two byte
        // ranges.
        final byte[] signData = new byte[allDataUnsigned.length - sghexBytes.length];
        System.arraycopy(allDataUnsigned, 0, signData, 0, bfrstart);
        System.arraycopy(allDataUnsigned, bfrlen, signData, bfrstart, allDataUnsigned.length - bfrlen);
        final JcaCertStore certStore = new JcaCertStore(signerCerts);
        final CMSSignedDataGenerator dataGen = new CMSSignedDataGenerator();
        // The first certificate in signerCerts is taken as the signer's. All of them go into the
        // CMS certificate set.
        final org.bouncycastle.asn1.x509.Certificate issuerTest = org.bouncycastle.asn1.x509.Certificate.getInstance(signerCerts.get(0).getEncoded());
        final ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WithRSA").build(pk);
        final DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();

        dataGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestProvider).build(sigGen, new X509CertificateHolder(issuerTest)));
        dataGen.addCertificates(certStore);
        final ByteArrayInputStream signBytes = new ByteArrayInputStream(signData);
        // false leaves the content out of the CMS structure, giving a detached signature over
        // signData.
        final byte[] encEncodedSigned = dataGen.generate(new InputStreamSource(signBytes), false).getEncoded();
        final StringBuilder dstr = new StringBuilder();
        dstr.append("<");
        for (byte b : encEncodedSigned) {
            dstr.append(String.format("%02X", b));
        }
        // dstr already holds the <, so it may have at most 16385 characters before > is added.
        // Shorter hex is padded with zeros so the result is exactly as long as the placeholder and
        // the byte ranges stay valid.
        if (dstr.length() > sghex.length() - 1) {
            throw new PdfSignException("SIGNATURE TOO LARGE");
        }
        while (dstr.length() < sghex.length() - 1) {
            dstr.append("0");
        }
        dstr.append(">");
        final byte[] encEnc = dstr.toString().getBytes(StandardCharsets.UTF_8);
        // The placeholder is overwritten in place. Every byte the signature covers stays
        // unchanged.
        System.arraycopy(encEnc, 0, allDataUnsigned, bfrstart, encEnc.length);
        return allDataUnsigned;
    }
}
