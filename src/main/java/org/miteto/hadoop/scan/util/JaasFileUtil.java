package org.miteto.hadoop.scan.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the JAAS file that Kafka and ZooKeeper clients log in with.
 */
public class JaasFileUtil {

  private static final String[] SECTIONS = {"KafkaClient", "Client"};

  /**
   * Writes a section for each client at path, each logging in principal with keytab, and points
   * java.security.auth.login.config at it.
   */
  public static void setJaasFile(String principal, String keytab, String path) throws IOException {
    StringBuilder jaas = new StringBuilder();
    for (String section : SECTIONS) {
      jaas.append(section).append(" {\n")
          .append("com.sun.security.auth.module.Krb5LoginModule required\n")
          .append("useKeyTab=true\n")
          .append("keyTab=\"").append(keytab).append("\"\n")
          .append("principal=\"").append(principal).append("\"\n")
          .append("useTicketCache=false\n")
          .append("storeKey=true;\n};\n");
    }
    Files.write(Paths.get(path), jaas.toString().getBytes(StandardCharsets.UTF_8));
    System.setProperty("java.security.auth.login.config", path);
  }
}
