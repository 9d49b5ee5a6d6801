/*
 * Seeds SecureUdpSocket's random generator in the background, then clears its seeding flag.
 */
package app.chat;

final class RandomSeedWarmer implements Runnable {
  public void run() {
    SecureUdpSocket.getRandom().nextInt();  // Force seeding
    SecureUdpSocket.disableDelay();
  }
}
