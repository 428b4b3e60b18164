/*
 * Exercises HomeActivity's signature-request flow for a base manager logged in with identifier
 * 5678, against the gateway server the tests run against. setUp marks requests 101, 102 and 103
 * open, resets the Android keystore provider, logs in and starts HomeActivity, then waits for its
 * progress bar to hide. The helpers follow the order the screens appear in: choose opens the list
 * and presses a button on the picked request, typeOtp fills the OTP prompt, sign draws in
 * SignatureActivity and returns its result to home, and nextStarted takes the next started
 * activity. Dialogs are shared through ShadowAlertDialog, which dialog() resets after each take.
 * Two tests skip the UI and call ChecklistSession and PdfSigner directly, using the key and
 * certificate stored under alias.
 */
package net.melronex.carrentalchecklist;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import app.checklist.CertificateGenerator;
import app.checklist.ChecklistSession;
import app.checklist.PdfSigner;
import app.checklist.model.DocumentRecord;
import device.AndroidKeyStoreProvider;
import device.ShadowPdfDocument;
import device.ShadowPdfRenderer;
import gateway.GatewayServer;
import net.melronex.carrentalchecklist.ui.activity.ConfirmationActivity;
import net.melronex.carrentalchecklist.ui.activity.HomeActivity;
import net.melronex.carrentalchecklist.ui.activity.SignatureActivity;

/**
 * Signature requests (issue 6) with app signing (identifier 5678): the device certificate, the
 * list, decryption, signing per field and submission, and cancelling, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class})
public class SignatureRequestsTest {

    private GatewayServer gateway;
    private ChecklistSession session;
    private HomeActivity home;
    // Keystore alias built from the session's baseManagerUid after login; the tests read the
    // device key and certificate under it.
    private String alias;

    @Before
    public void setUp() throws Exception {
        gateway = TestSupport.gateway();
        // Every test starts with all three requests open, so a cancel or refused submission in one
        // test cannot change another.
        for (String uid : new String[]{"101", "102", "103"})
            gateway.signatureRequest(uid).put("status", "open");
        // The provider is installed and emptied before login, so whatever is under alias
        // afterwards was stored by this setUp's login and HomeActivity start.
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.reset();
        session = TestSupport.login(RuntimeEnvironment.getApplication(), "5678", "test-udid-2", "3333");
        // With no checklist on the session, ConfirmationActivity shows no checklist header, which
        // the per-field signing test asserts.
        session.checklist = null;
        alias = "net.melronex.carrentalchecklist.base_manager." + session.baseManagerUid;
        // Clears dialogs left from earlier tests so dialog() only returns ones raised here.
        ShadowAlertDialog.reset();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicks are only safe once home has finished its startup loading.
        TestSupport.waitFor(() -> home.findViewById(R.id.home_progressBar).getVisibility() == View.GONE);
    }

    /** Waits for a dialog once the progress is hidden, and takes it. */
    private AlertDialog dialog() throws Exception {
        // Both conditions must hold, so a dialog is only taken once the loading it follows has
        // ended.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home.findViewById(R.id.home_progressBar).getVisibility() == View.GONE);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Without this reset the next dialog() call would return this same dialog again instead of
        // waiting for a newer one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private String message() throws Exception {
        // Consumes the next dialog and gives its message text.
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Opens the list, picks a request and presses one of its buttons (sign, cancel request). */
    private void choose(int index, int button) throws Exception {
        // The list dialog's items are the open requests in gateway order: index 0 is 101, 1 is
        // 102, 2 is 103.
        home.findViewById(R.id.home_signatureRequests).performClick();
        shadowOf(dialog()).clickOnItem(index);
        // The second dialog belongs to the picked request; the positive button starts signing and
        // the neutral button cancels the request.
        dialog().getButton(button).performClick();
    }

    private void typeOtp(String otp) throws Exception {
        AlertDialog dialog = dialog();
        // Checks that the dialog is the OTP prompt before typing, so a different dialog fails here
        // rather than later.
        assertEquals(home.getString(R.string.home_otp), shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private Intent nextStarted() throws Exception {
        // peek waits without consuming; get on the next line consumes, so a following call sees
        // the activity started after this one.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Signs the next field in SignatureActivity and hands its result back to home. */
    private void sign() throws Exception {
        Intent intent = nextStarted();
        // setup() runs the activity through create, start and resume with the intent home sent.
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
        // The activity must stay open with that intent for the drawing to count.
        assertFalse(signature.isFinishing());
        View canvas = signature.findViewById(R.id.signature_paintingCanvas);
        // With ACTION_DOWN 0, ACTION_UP 1 and ACTION_MOVE 2 the stroke goes down at (20, 20),
        // moves to (100, 40) and lifts at (60, 30).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 20 + 40 * action, 20 + 10 * action, 0));
        signature.findViewById(R.id.signature_submit).performClick();
        // Delivers SignatureActivity's result to home's result handling, which moves on to the
        // next field or to submission.
        shadowOf(home).receiveResult(intent, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());
    }

    @Test
    public void startWithAppSigningStoresACertificateIssuedByTheGateway() throws Exception {
        // The "AndroidKeyStore" type resolves to the provider installed in setUp; load(null) must
        // run before any entry is read.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
        // verify throws unless the gateway's CA key signed the stored certificate.
        certificate.verify(gateway.caCertificate().getPublicKey());
        assertTrue(new JcaX509CertificateHolder(certificate).getSubject().toString().startsWith("CN=Anna Verdi,SERIALNUMBER=test-udid-2,"));
        // Equal moduli show the stored private key belongs to the certificate's public key.
        assertEquals(((RSAPublicKey) certificate.getPublicKey()).getModulus(), ((RSAPrivateKey) keyStore.getKey(alias, null)).getModulus());
        // The requests button is shown once the device certificate is in place.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_signatureRequests).getVisibility());
        // a comma in the name stays in the common name
        assertEquals("Verdi, Anna", CertificateGenerator.generateCertificate(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "Verdi, Anna", "test-udid-2")
                .getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString());
    }

    /** The trailer keeps /Root when /Size runs into it, and a signature past its placeholder is refused. */
    @Test
    public void signerKeepsTheTrailerAndRefusesASignatureLargerThanItsPlaceholder() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
        Certificate certificate = keyStore.getCertificate(alias);
        // Dropping the space makes the /Size value run straight into /Root; ISO_8859_1 maps each
        // char to one byte, so the PDF bytes round-trip through the String unchanged.
        byte[] pdf = gateway.data().getString("signature_pdf").replace("/Size 6 /Root", "/Size 6/Root").getBytes(ISO_8859_1);
        String signed = new String(new PdfSigner().signPdf(home, pdf, "Anna Verdi", key, certificate, new ArrayList<>(Collections.singletonList(certificate))), ISO_8859_1);
        // (?s) lets . cross newlines; the regex requires the trailer to still carry /Size with
        // digits immediately followed by /Root 1 0 R.
        assertTrue(signed, signed.matches("(?s).*trailer\\n<< /Size \\d+/Root 1 0 R >>.*"));
        // A chain of twelve copies of the certificate is what makes the signature outgrow its
        // placeholder, so signPdf must throw PdfSignException.
        ArrayList<Certificate> chain = new ArrayList<>(Collections.nCopies(12, certificate));
        assertThrows(PdfSigner.PdfSignException.class, () -> new PdfSigner().signPdf(home, pdf, "Anna Verdi", key, certificate, chain));
    }

    @Test
    public void listShowsTheOpenRequests() throws Exception {
        home.findViewById(R.id.home_signatureRequests).performClick();
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Three items, one per request opened in setUp.
        assertEquals(3, items.length);
        // The first item is built from the home_signatureRequest format with the request's three
        // values.
        assertEquals(home.getString(R.string.home_signatureRequest, "C-2001", "Marco Gallo", "QR345ST"), items[0].toString());
    }

    /** 102 carries no OTP: it is asked, then each of its two fields is signed, and the stand-in verifies the signed PDF. */
    @Test
    public void requestIsSignedPerFieldSubmittedAndConfirmed() throws Exception {
        // Index 1 is request 102; the positive button starts signing.
        choose(1, AlertDialog.BUTTON_POSITIVE);
        // 102 carries no OTP, so home prompts for one first.
        typeOtp("654321");
        // Two rounds, one per field of the document.
        sign();
        sign();
        Intent intent = nextStarted();
        // The signature_confirm extra makes ConfirmationActivity show the signature-request texts
        // instead of the checklist ones.
        assertTrue(intent.getBooleanExtra("signature_confirm", false));
        ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, intent).setup().get();
        assertFalse(confirmation.isFinishing());
        assertEquals(home.getString(R.string.signatureRequest_confirm_top), ((TextView) confirmation.findViewById(R.id.confirmation_title)).getText().toString());
        assertNull("no checklist, no header", confirmation.findViewById(R.id.checklist_header));

        JSONObject request = gateway.signatureRequest("102");
        assertEquals("signed", request.getString("status"));
        assertNotNull(gateway.signedDocument("102"));
        // The second field of the stored signed data keeps its signature_time but carries no
        // signature entry.
        JSONObject field = request.getJSONObject("signed_data").getJSONObject("data").getJSONArray("fields").getJSONObject(1);
        assertTrue(field.has("signature_time"));
        assertFalse(field.has("signature"));
    }

    /** 101 carries its OTP: the content decrypts to the stand-in's PDF, and one that does not match doc_hash is refused. */
    @Test
    public void decryptionChecksTheContentAgainstTheDocumentHash() throws Exception {
        DocumentRecord record = request("101");
        String[] result = decrypt(record);
        // A null error with content present means the decrypted bytes matched doc_hash.
        assertNull(result[0]);
        // The content comes back Base64 encoded and decodes to exactly the gateway's PDF bytes.
        assertArrayEquals(gateway.data().getString("signature_pdf").getBytes(ISO_8859_1), Base64.decode(result[1], 0));
        // otp_hash is the Base64 SHA-256 of the OTP that request 101 carries.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("123456".getBytes(UTF_8)), Base64.NO_WRAP), record.data.getString("otp_hash"));

        record = request("101");
        // A doc_hash the decrypted content cannot match must give the decError message and no
        // content.
        record.data.put("doc_hash", "AAAA");
        result = decrypt(record);
        assertEquals(home.getString(R.string.signatureRequest_decError), result[0]);
        assertNull(result[1]);
    }

    private DocumentRecord request(String uid) throws Exception {
        // The callback sets the list and waitFor blocks until it has; the first record is the one
        // for uid.
        AtomicReference<ArrayList<DocumentRecord>> records = new AtomicReference<>();
        session.requestSignatures(home, uid, (error, r) -> records.set(r));
        TestSupport.waitFor(() -> records.get() != null);
        return records.get().get(0);
    }

    private String[] decrypt(DocumentRecord record) throws Exception {
        AtomicReference<String[]> result = new AtomicReference<>();
        // The result is kept as {error, content}, so callers test index 0 for failure and index 1
        // for the Base64 content.
        session.decryptSignature(home, record, null, (error, content) -> result.set(new String[]{error, content}));
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    /** 101 carries its OTP, so none is asked; a submission the gateway refuses ends in its error, without the confirmation. */
    @Test
    public void refusedSubmissionShowsTheGatewayError() throws Exception {
        // Index 0 is request 101; no OTP prompt comes, so SignatureActivity starts directly.
        choose(0, AlertDialog.BUTTON_POSITIVE);
        // Waiting for SignatureActivity first puts the cancellation after the request was fetched
        // and before the signed document is submitted.
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The gateway now rejects the submission for 101.
        gateway.signatureRequest("101").put("status", "cancelled");
        sign();
        // The gateway's own error text reaches the dialog unchanged.
        assertEquals("Unknown signature request.", message());
        // A refused submission starts no ConfirmationActivity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** A wrong OTP ends in an error dialog: nothing is signed and the request stays open. */
    @Test
    public void wrongOtpIsRefused() throws Exception {
        choose(1, AlertDialog.BUTTON_POSITIVE);
        typeOtp("000000");
        // Any non-empty error message passes; its text is not fixed here.
        assertFalse(message().isEmpty());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("open", gateway.signatureRequest("102").getString("status"));
    }

    @Test
    public void cancelRemovesTheRequestFromTheList() throws Exception {
        // Index 2 is request 103; the neutral button cancels it.
        choose(2, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(home.getString(R.string.home_requestCancelled), message());
        assertEquals("cancelled", gateway.signatureRequest("103").getString("status"));
        home.findViewById(R.id.home_signatureRequests).performClick();
        CharSequence[] items = shadowOf(dialog()).getItems();
        // Reopening the list fetches it again, now without 103.
        assertEquals(2, items.length);
        assertFalse(items[1].toString().contains("C-2003"));
    }
}
