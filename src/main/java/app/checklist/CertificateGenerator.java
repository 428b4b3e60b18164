/*
 * Builds a PKCS#10 certification request for an RSA key pair. generateCertificate formats a
 * subject name from the signer name and serial number plus fixed organization fields. It requests
 * a critical basic-constraints extension with the CA flag set, and signs the request with the
 * nested RsaContentSigner. That signer collects every byte the request builder writes to its
 * output stream and signs the collected bytes only when getSignature is called, so all writing
 * must finish before the signature is taken.
 */
package app.checklist;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;

import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import org.bouncycastle.operator.ContentSigner;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;

public class CertificateGenerator {


    /**
     * Adapts a JCA Signature to the Bouncy Castle ContentSigner contract by holding the data to
     * sign in memory until signing.
     */
    private static class RsaContentSigner implements ContentSigner {


        private ByteArrayOutputStream buffer;
        private Signature             signature;

        private String                     algorithm;
        /**
         * Keyed by the lowercased algorithm name, so lookups ignore case. Only the two names
         * registered below map to an identifier.
         */
        private static Map<String, AlgorithmIdentifier> algorithmIds = new HashMap<>();

        static {
            algorithmIds.put("SHA256withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.11")));
            algorithmIds.put("SHA1withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.113549.1.1.5")));
        }

        public RsaContentSigner(final PrivateKey key, final String algorithm)  {
            try {
                // The lowercased copy is used only for the identifier lookup, while getInstance
                // receives the name as given. Key or algorithm errors surface as
                // IllegalArgumentException carrying only the original message.
                this.algorithm = algorithm.toLowerCase();
                buffer = new ByteArrayOutputStream();
                signature = Signature.getInstance(algorithm);
                signature.initSign(key);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        @Override
        public OutputStream getOutputStream() {
            return buffer;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            // A name the platform can sign with but that is not in the map passes the constructor
            // and fails only here, when the builder asks for the identifier.
            final AlgorithmIdentifier algorithmIdentifier = algorithmIds.get(algorithm);
            if (algorithmIdentifier == null) {
                throw new IllegalArgumentException("Does not support algo: " + algorithm);
            }
            return algorithmIdentifier;
        }

        @Override
        public byte[] getSignature() {
            try {
                // The whole buffer is fed in a single update, and sign() returns the signature
                // over all of it. On a GeneralSecurityException the trace is printed and null is
                // returned.
                signature.update(buffer.toByteArray());
                return signature.sign();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static PKCS10CertificationRequest generateCertificate(final KeyPair keyPair, final String signerName, final String serialNumber) throws IOException {
        final PrivateKey pk = keyPair.getPrivate();
        // Signer name and serial number are escaped, so a comma, '+' or '=' in either stays part
        // of its value.
        final String DN = String.format("CN=%s, SERIALNUMBER=%s, O=Example Company, OU=Car Rental Software, C=IT, ST=Sampletown, L=Sampletown",
                                 IETFUtils.valueToString(new DERUTF8String(signerName)), IETFUtils.valueToString(new DERUTF8String(serialNumber)));
        final ContentSigner signatureGenerator = new RsaContentSigner(pk, "SHA256withRSA");
        final X500Name x500Name = new X500Name(DN);
        final PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(x500Name, keyPair.getPublic());
        final ExtensionsGenerator extensionBuilder = new ExtensionsGenerator();
        // Passing true sets the CA flag. The extension is marked critical on the next line.
        final BasicConstraints basicExtension = new BasicConstraints(true);
        extensionBuilder.addExtension(Extension.basicConstraints, true, basicExtension);
        // The extensions are carried as the PKCS#9 extension-request attribute, which is where a
        // certification request holds requested extensions.
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionBuilder.generate());

        // build writes the request info into the signer's buffer and then takes its signature,
        // which is the order RsaContentSigner depends on.
        return builder.build(signatureGenerator);
    }
}
