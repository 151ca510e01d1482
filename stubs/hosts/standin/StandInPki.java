/*
 * Stand-in for the AWS IoT certificate service (CreateKeysAndCertificate): makes RSA key pairs and self-signed
 * X.509 certificates at run time and hands them out as PEM, for the broker's own identity and for the
 * IotCertificateGenerator function.
 */
package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.FileOutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;

/**
 * RSA-2048 key pair from the JDK, self-signed v3 certificate from BouncyCastle's bcpkix (no BC provider is
 * registered; the JDK's providers do the crypto). The private key PEM is PKCS#1 ("BEGIN RSA PRIVATE KEY"), the
 * only key PEM that AWSIotKeystoreHelper 2.15.2 reads. certId = hex SHA-256 of the DER certificate, the form of
 * AWS IoT's certificateId.
 */
public final class StandInPki {
    private StandInPki() {}

    /** One issued identity. */
    public static final class Issued {
        public final String certId;
        public final String certificatePem;
        public final String privateKeyPem;
        public final String publicKeyPem;
        public final X509Certificate certificate;
        public final KeyPair keyPair;

        Issued(String certId, String certificatePem, String privateKeyPem, String publicKeyPem,
               X509Certificate certificate, KeyPair keyPair) {
            this.certId = certId;
            this.certificatePem = certificatePem;
            this.privateKeyPem = privateKeyPem;
            this.publicKeyPem = publicKeyPem;
            this.certificate = certificate;
            this.keyPair = keyPair;
        }
    }

    /** A new key pair and a certificate for commonName, valid from an hour ago for a year; dnsNames become SANs. */
    public static Issued issueSelfSigned(String commonName, String... dnsNames) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048, new SecureRandom());
        KeyPair kp = gen.generateKeyPair();

        X500Name subject = new X500Name("CN=" + commonName);
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                subject,
                new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE),
                Date.from(now.minus(Duration.ofHours(1))),
                Date.from(now.plus(Duration.ofDays(365))),
                subject,
                kp.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        if (dnsNames.length > 0) {
            GeneralName[] names = new GeneralName[dnsNames.length];
            for (int i = 0; i < dnsNames.length; i++) names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
        }
        X509Certificate cert = new JcaX509CertificateConverter()
                .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
        return new Issued(id(cert), pem(cert), pem(kp.getPrivate()), pem(kp.getPublic()), cert, kp);
    }

    /** Hex SHA-256 of the DER certificate. */
    public static String id(X509Certificate c) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
    }

    /** JcaPEMWriter: RSA private key as PKCS#1, public key as SubjectPublicKeyInfo, certificate as CERTIFICATE. */
    static String pem(Object o) throws Exception {
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            w.writeObject(o);
        }
        return sw.toString();
    }

    /** PKCS#12 trust store holding only the certificate (what the clients trust). */
    static void writeTrustStore(X509Certificate cert, String alias, String path, char[] password) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry(alias, cert);
        try (FileOutputStream out = new FileOutputStream(path)) {
            ts.store(out, password);
        }
    }
}
