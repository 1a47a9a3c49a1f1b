/*
 * Logs this JVM in to a Kerberos-secured Hadoop cluster using a krb5.conf and a keytab found on
 * the classpath, and points Kafka and ZooKeeper clients at the same principal and keytab. login()
 * turns both resources into file paths and publishes krb5.conf through a system property. It then
 * stores the principal and keytab path in a Hadoop Configuration, writes a jaas.conf beside
 * krb5.conf and installs a JVM-wide JAAS configuration. Only after that does it call
 * SecurityUtil.login. Any failure along the way comes out as a RuntimeException.
 */
package org.miteto.hadoop.scan.util;

import java.net.URL;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;

import javax.security.auth.login.AppConfigurationEntry;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.AnnotatedSecurityInfo;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.miteto.hadoop.scan.HadoopVertexScanMapper;

public class LoginUtil {

  /**
   * Configuration keys for the principal and keytab path; SecurityUtil.login later receives these
   * key names, not the values, and reads the values back from the configuration.
   */
  private static final String SECURITY_KERBEROS_USERNAME = "security.kerberos.username";
  private static final String SECURITY_KERBEROS_KEYTAB_PATH = "security.kerberos.keytab.path";
  private static final String JAVA_SECURITY_KRB5_CONF = "java.security.krb5.conf";
  // Related constants required for the "ZooKeeper" client to initiate a login logic
  private static final String ZOOKEEPER_SERVER_PRINCIPAL = "zookeeper.server.principal";
  private static final String KERBEROS_DOMAIN_NAME = "kerberos.domain.name";
  private static final String JAVA_SECURITY_AUTH_LOGIN_CONFIG = "java.security.auth.login.config";

  private static final String ZK_PRINCIPAL_DEFAULT = "zookeeper/hadoop.hadoop.com";
  private static final String KRB_DOMAIN_NAME_DEFAULT = "hadoop.hadoop.com";

  private static final String KRB5_CONF = "krb5.conf";
  private static final String USERNAME = "graphbase";
  private static final String KEYTAB = "graphbase.keytab";

  private static class JaasConfiguration extends javax.security.auth.login.Configuration {
    /**
     * Static, so every JaasConfiguration built overwrites it and all instances return the entry
     * from the most recent construction.
     */
    private static AppConfigurationEntry[] entry;
    private HashSet<String> entryNames = new HashSet<>();

    /**
     * Builds a single REQUIRED Kerberos login entry that authenticates from the keytab only, with
     * no ticket cache, and reuses it for every name in entryNames.
     */
    private JaasConfiguration(String[] entryNames, String principal, String keytab) {
      for (String entryName : entryNames) {
        this.entryNames.add(entryName);
      }
      HashMap<String, String> options = new HashMap<String, String>();
      options.put("keyTab", keytab);
      options.put("principal", principal);
      options.put("useKeyTab", "true");
      options.put("storeKey", "true");
      options.put("useTicketCache", "false");
      options.put("refreshKrb5Config", "true");
      String jaasEnvVar = System.getenv("HADOOP_JAAS_DEBUG");
      // Debug output is switched on only when HADOOP_JAAS_DEBUG equals "true", in any letter case.
      if (jaasEnvVar != null && "true".equalsIgnoreCase(jaasEnvVar)) {
        options.put("debug", "true");
      }
      AppConfigurationEntry appConfigurationEntry =
          new AppConfigurationEntry(
              getKrb5LoginModuleName(),
              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
              options
          );
      entry = new AppConfigurationEntry[] {appConfigurationEntry};
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      // Names outside the list get null, which JAAS reads as no configuration for that login
      // context.
      return (entryNames.contains(name) ? entry : null);
    }

    private String getKrb5LoginModuleName() {
      String krb5LoginModuleName;
      // IBM JVMs provide the Kerberos module under a different class name, so the vendor string
      // chooses between the two.
      if (System.getProperty("java.vendor").contains("IBM")) {
        krb5LoginModuleName = "com.ibm.security.auth.module.Krb5LoginModule";
      } else {
        krb5LoginModuleName = "com.sun.security.auth.module.Krb5LoginModule";
      }
      return krb5LoginModuleName;
    }
  }

  public static void login() {
    try {
      //get java.security.krb5.conf path
      URL krbConf = HadoopVertexScanMapper.class.getClassLoader().getResource(KRB5_CONF);
      if (null == krbConf) {
        throw new RuntimeException("Fail to get krb5.conf file.");
      }
      // Converting through toURI and Paths.get requires the resource to be a plain file on disk;
      // if the conversion throws, the exception is wrapped by the outer catch.
      String javaSecurityKrbConf = Paths.get(krbConf.toURI()).toString();
      System.setProperty(JAVA_SECURITY_KRB5_CONF, javaSecurityKrbConf);

      // get hadoopConfiguration
      Configuration hadoopConfiguration = new Configuration();
      hadoopConfiguration.set(SECURITY_KERBEROS_USERNAME, USERNAME);

      // get securityKeytabPath
      URL keytabURL = HadoopVertexScanMapper.class.getClassLoader().getResource(KEYTAB);
      if (null == keytabURL) {
        throw new RuntimeException("Fail to get keytab file.");
      }
      String securityKeytabPath = Paths.get(keytabURL.toURI()).toString();
      hadoopConfiguration.set(SECURITY_KERBEROS_KEYTAB_PATH, securityKeytabPath);


      UserGroupInformation.setConfiguration(hadoopConfiguration);

      // ZooKeeper client Kerberos settings
      System.setProperty(ZOOKEEPER_SERVER_PRINCIPAL, ZK_PRINCIPAL_DEFAULT);
      System.setProperty(KERBEROS_DOMAIN_NAME, KRB_DOMAIN_NAME_DEFAULT);

      // The jaas.conf path is a sibling of krb5.conf; for example, /opt/app/conf/krb5.conf gives
      // /opt/app/conf/jaas.conf.
      JaasFileUtil.setJaasFile(
          USERNAME,
          securityKeytabPath,
          Paths.get(javaSecurityKrbConf).getParent().resolve("jaas.conf").toString()
      );

      // JAAS login entries for the Kafka and ZooKeeper clients
      javax.security.auth.login.Configuration.setConfiguration(
          new JaasConfiguration(
              new String[] { "KafkaClient", "Client" },
              hadoopConfiguration.get(SECURITY_KERBEROS_USERNAME),
              hadoopConfiguration.get(SECURITY_KERBEROS_KEYTAB_PATH)
          )
      );

      // Hadoop's annotation-based security info provider is registered before logging in.
      SecurityUtil.setSecurityInfoProviders(new AnnotatedSecurityInfo());
      // login hadoop cluster
      SecurityUtil.login(
          hadoopConfiguration,
          SECURITY_KERBEROS_KEYTAB_PATH, SECURITY_KERBEROS_USERNAME
      );
    } catch (Exception exception) {
      // Checked and unchecked failures alike, including the missing-resource errors above, are
      // rethrown with this message and the original cause.
      throw new RuntimeException("Fail to login cluster.", exception);
    }
  }
}
