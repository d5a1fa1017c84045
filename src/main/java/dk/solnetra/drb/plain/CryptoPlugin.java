/*
 * Manages RSA key pairs held in the Android keystore under caller-supplied aliases.
 * generateKeyPair creates a pair and returns the public key, exportKey returns the public key of
 * an existing alias, signData signs base64 input with the private key, and verifyData checks a
 * signature against the alias's certificate. Each method opens the keystore fresh with load(null),
 * so no state lives in the plugin between calls. Data and signatures travel as base64 both ways,
 * and both signing and verifying use SHA256withRSA, so a signature from signData verifies in
 * verifyData for the same alias and payload.
 */
package dk.solnetra.drb.plain;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

@CapacitorPlugin
public class CryptoPlugin extends Plugin {
    @PluginMethod
    public void exportKey(PluginCall call) {
        String alias = call.getString("alias");
        KeyStore keyStore;
        String publicKeyEncoded = "";

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // An alias with no entry yields a null certificate, which becomes a rejection naming
            // the alias.
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                call.reject("Could not get PublicKey. Cannot export key. KeyStore alias: [" + alias + "]");
                return;
            }
            PublicKey publicKey = certificate.getPublicKey();

            // Base64.DEFAULT inserts line breaks, unlike the NO_WRAP encoding in generateKeyPair,
            // so the two methods return the same key in different text forms.
            publicKeyEncoded = Base64
                    .encodeToString(publicKey.getEncoded(), Base64.DEFAULT);
        } catch (
                IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e
        ) {
            call.reject("Could not load keystore.", e);
            return;
        }

        JSObject result = new JSObject();
        result.put("publicKey", publicKeyEncoded);
        call.resolve(result);
    }

    @PluginMethod
    public void generateKeyPair(PluginCall call) {
        KeyStore keyStore;
        String publicKeyEncoded = "";

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String keyAlias = call.getString("alias");
            KeyPairGenerator kpg = KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // The pair is 2048-bit RSA with PKCS#1 padding for encryption and signing, and it
            // allows SHA-256 and SHA-1 digests; SHA-256 is the one sign uses. The private key
            // stays in the keystore, and only the public part leaves this method.
            kpg.initialize(
                    new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT |
                                    KeyProperties.PURPOSE_SIGN |
                                    KeyProperties.PURPOSE_VERIFY
                    )
                            .setKeySize(2048)
                            .setDigests(
                                    KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1
                            )
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .build()
            );

            KeyPair kp = kpg.generateKeyPair();
            PublicKey publicKey = kp.getPublic();

            // getEncoded gives the X.509 SubjectPublicKeyInfo bytes of the RSA key, sent here as
            // unwrapped base64.
            publicKeyEncoded = Base64
                    .encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
        } catch (
                IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e
        ) {
            call.reject("Could not load keystore.", e);
            return;
        } catch (InvalidAlgorithmParameterException e) {
            call.reject("Could not initialize KeyPairGenerator.", e);
            return;
        }

        JSObject result = new JSObject();
        result.put("publicKey", publicKeyEncoded);
        call.resolve(result);
    }

    /**
     * Decodes the input from unwrapped base64 before signing, so the signature covers the raw
     * bytes rather than their text form. The signature is returned as unwrapped base64 as well.
     */
    public String sign(String dataToSign, PrivateKey privateKey)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        String hashingAlgorithm = "SHA256withRSA";
        Signature signer = Signature.getInstance(hashingAlgorithm);
        byte[] dataAsBytes = Base64.decode(dataToSign, Base64.NO_WRAP);

        signer.initSign(privateKey);
        signer.update(dataAsBytes);

        byte[] signedData = signer.sign();
        return Base64.encodeToString(signedData, Base64.NO_WRAP);
    }

    @PluginMethod
    public void signData(PluginCall call) {
        String base64JweToken = call.getData().getString("data");
        String alias = call.getData().getString("alias");

        JSObject result = new JSObject();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // Keystore keys are read without a password, so null is passed. A missing alias
            // returns null instead of throwing, hence the check below.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, null);

            if (privateKey == null) {
                call.reject(
                        "Could not get PrivateKey. Cannot sign data. KeyStore alias: [" + alias + "]");
            } else {
                String signedBase64JweToken = this.sign(base64JweToken, privateKey);
                result.put("signature", signedBase64JweToken);
                call.resolve(result);
            }
        } catch (
                IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException | SignatureException | InvalidKeyException e
        ) {
            call.reject("Could not sign payload data for alias [" + alias + "]. Message: " + e.getMessage(), e);
        }

    }

    @PluginMethod
    public void verifyData(PluginCall call) {
        String alias = call.getData().getString("alias");
        String signatureAsBase64 = call.getData().getString("signature");
        String payloadUnsignedBase64 = call.getData().getString("data");

        try {
            KeyStore ks;
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // The public key comes from the certificate stored with the pair, the same source
            // exportKey reads.
            Certificate certificate = ks.getCertificate(alias);

            if (certificate == null) {
                call.reject(
                        "Could not get PrivateKey. Cannot verify data. KeyStore alias: [" + alias + "]");

                return;
            }
            PublicKey publicKey = certificate.getPublicKey();

            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            // The payload is base64, as signData takes it, and its decoded bytes are verified.
            verifier.update(Base64.decode(payloadUnsignedBase64, Base64.NO_WRAP));

            byte[] signature = Base64.decode(signatureAsBase64, Base64.NO_WRAP);
            boolean valid = verifier.verify(signature);

            JSObject result = new JSObject();
            result.put("valid", valid);

            // A false result rejects the call, so a resolved promise always carries valid set to
            // true.
            if (valid) {
                call.success(result);
            } else {
                call.reject("Could not verify data using KeyStore alias [" + alias + "].");
            }
        } catch (
                IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e
        ) {
            // IllegalArgumentException covers payload or signature strings that are not valid
            // base64.
            call.reject("Data could not be verified. Alias: [" + alias + "]. Message: [" + e.getMessage(), e);
        }
    }
}
