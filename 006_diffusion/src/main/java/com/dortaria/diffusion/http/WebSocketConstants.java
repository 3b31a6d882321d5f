package com.dortaria.diffusion.http;

import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains WebSocket Constants.
 *
 */
public class WebSocketConstants {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(WebSocketConstants.class);

  /**
   * The http-sha1 message digester.
   */
  public static final ThreadLocal<MessageDigest> HTTP_SHA1 = new ThreadLocal<MessageDigest>() {

    /**
     * @see java.lang.ThreadLocal#initialValue()
     */
    @Override
    protected MessageDigest initialValue() {
      // Each thread gets its own digest, since one MessageDigest instance is not meant to be
      // shared between threads.
      MessageDigest digest = null;
      try {
        digest = MessageDigest.getInstance("SHA1");
        digest.reset();
      } catch (NoSuchAlgorithmException ignore) {
        // A missing SHA1 provider is only logged. The digest stays null.
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("HTTP_ALGORITHM_NOT_FOUND"));
        }
      }
      // May return null. ThreadLocal keeps that null as this thread's value, so later get calls on
      // the same thread return null without retrying.
      return digest;
    }
  };
  
  /**
   * The WebSocket protocol secure schema.
   */
  public static final String SECURE_SCHEMA = "wss";

  /**
   * The WebSocket protocol default schema.
   */
  public static final String DEFAULT_SCHEMA = "ws";

  /**
   * WebSocket Upgrade response. 
   */
  public final static String WEB_SOCKET_HTTP_RESPONSE =
      "HTTP/1.1 101 Web Socket Protocol Handshake";
  
  /**
   * WebSocket Upgrade response. 
   */
  public final static byte[] WEB_SOCKET_HTTP_RESPONSE_BYTES =
    UTF8Utils.stringToBytesUTF8(WEB_SOCKET_HTTP_RESPONSE);
  
  /**
   * WebSocket V10 (RFC6455) Upgrade response. 
   */
  public final static String WEB_SOCKET_HTTP_RESPONSE_V10 =
      "HTTP/1.1 101 Switching Protocols";
  
  /**
   * WebSocket V10 (RFC6455) Upgrade response. 
   */
  public final static byte[] WEB_SOCKET_HTTP_RESPONSE_V10_BYTES =
    UTF8Utils.stringToBytesUTF8(WEB_SOCKET_HTTP_RESPONSE_V10);

  /**
   * Web Socket Upgrade request header. 
   */
  public final static byte[] UPGRADE_BYTES =
    UTF8Utils.stringToBytesUTF8("Upgrade: WebSocket");

  /**
   * Upgrade header in lower case. 
   */
  public final static String UPGRADE_HEADER = "upgrade";

  /**
   * Origin header in lower case. 
   */
  public final static String ORIGIN_HEADER = "origin";

  /**
   * "WebSocket".
   */
  public final static String UPGRADE_HEADER_VALUE = "WebSocket";
  
  /**
   * "Connection: Upgrade".
   */
  public final static byte[] CONNECTION_BYTES =
      UTF8Utils.stringToBytesUTF8("Connection: Upgrade");
  
  /**
   * "Host:".
   */
  public final static byte[] HOST_BYTES =
      UTF8Utils.stringToBytesUTF8("Host: ");
  
  /**
   * "Origin:".
   */
  public final static byte[] ORIGIN_BYTES =
      UTF8Utils.stringToBytesUTF8("Origin: ");

  /**
   * "WebSocket-Protocol: Diffusion".
   */
  public final static byte[] DIFFUSION_WEB_SOCKET_PROTOCOL =
      UTF8Utils.stringToBytesUTF8("WebSocket-Protocol: Diffusion");
  
  /**
   * "WebSocket-Origin:".
   */
  public final static byte[] WEBSOCKET_ORIGIN_BYTES =
      UTF8Utils.stringToBytesUTF8("WebSocket-Origin: ");
  
  /**
   * "WebSocket-Location:".
   */
  public final static byte[] WEBSOCKET_LOCATION_BYTES =
      UTF8Utils.stringToBytesUTF8("WebSocket-Location: ");
  
  /**
   * WebSocket RFC6455 GUID.
   */
  public final static byte[] WEBSOCKET_GUID =
      UTF8Utils.stringToBytesUTF8("258EAFA5-E914-47DA-95CA-C5AB0DC85B11");

  /**
   * "Sec-WebSocket-Accept: ".
   */
  public final static byte[] WEBSOCKET_ACCEPT_BYTES =
    UTF8Utils.stringToBytesUTF8("Sec-WebSocket-Accept: ");

  /**
   * Sec-WebSocket- prefix.
   */
  public final static String SEC_WEBSOCKET_PREFIX =
      "sec-websocket-";
  
  /**
   * The first WebSocket security key header.
   */
  public final static String SEC_WEBSOCKET_KEY1 = "sec-websocket-key1";

  /**
   * The second WebSocket security key header.
   */
  public final static String SEC_WEBSOCKET_KEY2 = "sec-websocket-key2";
  
  /**
   * "Sec-WebSocket-Origin" in lower case. 
   */
  public final static String SEC_WEBSOCKET_ORIGIN = "sec-websocket-origin";
  
  /**
   * "Sec-WebSocket-Key" in lower case. 
   */
  public final static String SEC_WEBSOCKET_KEY = "sec-websocket-key";
  
  /**
   * "Sec-WebSocket-Version" in lower case. 
   */
  public final static String SEC_WEBSOCKET_VERSION = "sec-websocket-version";
  
  /**
   * "Sec-WebSocket-Origin:".
   */
  public final static byte[] SEC_WEBSOCKET_ORIGIN_BYTES =
      UTF8Utils.stringToBytesUTF8("Sec-WebSocket-Origin: ");
  
  /**
   * "Sec-WebSocket-Location:".
   */
  public final static byte[] SEC_WEBSOCKET_LOCATION_BYTES =
      UTF8Utils.stringToBytesUTF8("Sec-WebSocket-Location: ");
  
  /**
   * "Sec-WebSocket-Version:".
   */
  public final static byte[] SEC_WEBSOCKET_VERSION_BYTES =
      UTF8Utils.stringToBytesUTF8("Sec-WebSocket-Version: ");
   
  /**
   * "Sec-WebSocket-Key:".
   */
  public final static byte[] SEC_WEBSOCKET_KEY_BYTES =
      UTF8Utils.stringToBytesUTF8("Sec-WebSocket-Key: ");
  
  /**
   * The value marking the start of the WebSocket client input.
   */
  public final static byte TEXT_TYPE_PREFIX = (byte) 0x00;
  
  /**
   * The value marking the start of the WebSocket client input.
   */
  public final static byte BINARY_TYPE_TYPE = (byte) 0x80;
  
  /**
   * The value marking the end of the WebSocket client input.
   */
  public final static byte TEXT_TYPE_POSTFIX = (byte) 0xFF;
  
  /**
   * The first byte of a V10 (RFC6455) frame: final frame, no extensions,
   * text frame opcode.
   */
  public final static byte V10_FRAME_PREFIX = (byte) 0x81;
  
  /**
   * Setting the top bit of byte 1 of a V10 (RFC6455) frame indicates that the
   * data is masked.
   */
  public final static byte HAS_MASK_FLAG = (byte) 0x80;
  
  /**
   * Payload length value in the bottom 7 bits of byte 1 indicating the
   * larger extended payload length.
   */
  public final static byte PAYLOAD_LENGTH_SIZE4 = (byte) 127;
  
  /**
   * Payload length value in the bottom 7 bits of byte 1 indicating the
   * smaller extended payload length.
   */
  public final static byte PAYLOAD_LENGTH_SIZE2 = (byte) 126;

  /**
   * The number of mask bytes in each frame.
   */
  public final static byte MASK_SIZE = (byte) 4;
}
