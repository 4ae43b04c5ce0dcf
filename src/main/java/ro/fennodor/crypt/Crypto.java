package ro.fennodor.crypt;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/** Secure mode: SHA-256 digests of the credentials and AES-CTR frames under the password's key. */
public class Crypto {
	private String user;
	private String password;

	public Crypto(String user, String password) {
		this.user = user;
		this.password = password;
	}

	private static byte[] sha256(String text) {
		byte[] in = text.getBytes();
		SHA256Digest digest = new SHA256Digest();
		digest.update(in, 0, in.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/** Lower-case hex of SHA-256(user + ":" + password). */
	public String getEncryptedPassword() {
		byte[] hash = sha256(user + ":" + password);
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			hex.append("0123456789abcdef".charAt((hash[i] >> 4) & 15)).append("0123456789abcdef".charAt(hash[i] & 15));
		}
		return hex.toString();
	}

	/** The first 16 bytes are the IV, the rest AES-CTR under SHA-256(password). */
	public byte[] performDecrypt(byte[] body) {
		SICBlockCipher cipher = new SICBlockCipher(new AESEngine());
		byte[] iv = new byte[16];
		System.arraycopy(body, 0, iv, 0, 16);
		cipher.init(false, new ParametersWithIV(new KeyParameter(sha256(password)), iv));
		byte[] out = new byte[body.length - 16];
		cipher.processBytes(body, 16, out.length, out, 0);
		return out;
	}
}
