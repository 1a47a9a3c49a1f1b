/*
 * Starts a MiniKdc for the class and puts its krb5.conf, plus a core-site.xml that turns on
 * Kerberos authentication, into the test classes folder. It then checks LoginUtil.login against
 * them. One test writes a keytab there and reads back the JAAS file the login produces, while the
 * other deletes the keytab and expects a failure. All four files are removed once the class ends.
 */
package org.miteto.hadoop.scan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.security.auth.login.Configuration;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * login() finds its files on the classpath, so the test writes them into the test classes folder,
 * whose name pom.xml gives a space.
 */
public class LoginUtilTest {

  @ClassRule
  public static final TemporaryFolder work = new TemporaryFolder();

  /**
   * Index 0 is the KDC's krb5.conf, 1 the core-site.xml, 2 the keytab and 3 the JAAS file.
   */
  private static final String[] FILES = {"krb5.conf", "core-site.xml", "graphbase.keytab", "jaas.conf"};

  private static MiniKdc kdc;
  private static File classes;

  @BeforeClass
  public static void startKdc() throws Exception {
    kdc = new MiniKdc(MiniKdc.createConf(), work.getRoot());
    kdc.start();
    // The classpath root, resolved as a folder, where login() looks for these files.
    classes = new File(LoginUtilTest.class.getResource("/").toURI());
    Files.copy(kdc.getKrb5conf().toPath(), new File(classes, FILES[0]).toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.writeString(new File(classes, FILES[1]).toPath(), "<configuration><property>"
        + "<name>hadoop.security.authentication</name><value>kerberos</value></property></configuration>");
  }

  @AfterClass
  public static void stopKdc() {
    kdc.stop();
    for (String file : FILES) {
      new File(classes, file).delete();
    }
  }

  @Test
  public void logsInWithKeytabFromClasspath() throws Exception {
    File keytab = new File(classes, FILES[2]);
    // Creates the principal graphbase in the KDC and writes its keys to the keytab on the
    // classpath.
    kdc.createPrincipal(keytab, "graphbase");
    LoginUtil.login();

    UserGroupInformation user = UserGroupInformation.getLoginUser();
    assertEquals("graphbase@" + kdc.getRealm(), user.getUserName());
    assertEquals(UserGroupInformation.AuthenticationMethod.KERBEROS, user.getAuthenticationMethod());
    String jaas = Files.readString(new File(classes, FILES[3]).toPath());
    assertTrue(jaas, jaas.contains("keyTab=\"" + keytab.getPath() + "\"") && jaas.contains("principal=\"graphbase\""));
    // Only a Client entry, using the Kerberos login module, is expected in the registered JAAS
    // configuration; Other returns null.
    assertTrue(Configuration.getConfiguration().getAppConfigurationEntry("Client")[0].getLoginModuleName()
        .endsWith("Krb5LoginModule"));
    assertNull(Configuration.getConfiguration().getAppConfigurationEntry("Other"));
  }

  @Test
  public void failsWithoutKeytab() {
    new File(classes, FILES[2]).delete();
    // The outer message is generic; only the cause names the missing keytab.
    RuntimeException e = assertThrows(RuntimeException.class, LoginUtil::login);
    assertEquals("Fail to login cluster.", e.getMessage());
    assertEquals("Fail to get keytab file.", e.getCause().getMessage());
  }
}
