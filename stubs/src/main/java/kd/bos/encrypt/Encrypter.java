// Stand-in for the host platform's text encrypter.
package kd.bos.encrypt;

public interface Encrypter {

    String encrypt(String text);

    String decrypt(String text);
}
