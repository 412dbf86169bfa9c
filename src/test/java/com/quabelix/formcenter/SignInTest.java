/*
 * Walks each sign-in path as a browser would, one cookie session per test: password, credentials
 * from system properties, tokens, password recovery, forced change, substitution, access hours,
 * expiry warnings and a failed start-up. A multi-step flow expects the 'Continuar' page from each
 * step and reads the next step with a plain GET of the root. Tests that set system properties
 * clear them in finally, and newBrowser puts back the clock that setTime fixed.
 */
package com.quabelix.formcenter;

import com.quabelix.FrameworkProperty;
import com.quabelix.security.SecurityManagerProvider;
import com.quabelix.security.impl.SecurityManagerImpl;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** Jobs 1 to 5 and 15: the sign-in flows of AbstractAuthenticationFilter. */
public class SignInTest extends WebTestSupport {
    private static final String LOGIN_FORM = "name=\"password\"";
    private static final String INVALID = "Usuário ou senha inválidos.";

    @Test
    public void signInWithUserAndPasswordReachesThePageAskedFor() throws Exception {
        assertContains(get("/"), "<h1>Login</h1>", LOGIN_FORM);
        assertNextStep(get("/?user=ana&password=ana123"));
        assertContains(get("/"), "start?seniorSession=");
    }

    @Test
    public void atTheRootContextPathTheLoginPageComesWithoutARedirect() throws Exception {
        Server root = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        root.setHandler(context);
        root.start();
        try {
            // A second server deploys the same webapp at the root context on its own free port;
            // the client follows no redirects, so a 200 shows that the login page comes directly.
            ContentResponse login = client.GET("http://localhost:" + ((ServerConnector) root.getConnectors()[0]).getLocalPort() + "/");
            assertEquals(200, login.getStatus());
            assertContains(login.getContentAsString(), "<h1>Login</h1>");
        } finally {
            root.stop();
        }
    }

    @Test
    public void wrongEmptyOrMissingCredentialsShowTheLoginPage() throws Exception {
        // A wrong or empty password and an unknown user all give the same message; a post with no
        // password field only shows the form again, without it.
        assertContains(post("/", "user", "ana", "password", "wrong"), INVALID, LOGIN_FORM);
        assertContains(post("/", "user", "ana", "password", ""), INVALID, LOGIN_FORM);
        assertContains(post("/", "user", "nobody", "password", "ana123"), INVALID, LOGIN_FORM);
        String withoutPassword = post("/", "user", "ana");
        assertContains(withoutPassword, LOGIN_FORM);
        assertFalse(withoutPassword.contains(INVALID));
    }

    @Test
    public void authUserSettingsSignInWhenNoUserIsSent() throws Exception {
        // With these two properties set and no user sent, the plain root request signs in by
        // itself.
        System.setProperty(FrameworkProperty.AUTH_USER.name(), "ana");
        System.setProperty(FrameworkProperty.AUTH_PASSWORD.name(), "ana123");
        try {
            assertNextStep(get("/"));
            assertContains(get("/start?perspective=vendas"), "Usuário: ana");
        } finally {
            System.clearProperty(FrameworkProperty.AUTH_USER.name());
            System.clearProperty(FrameworkProperty.AUTH_PASSWORD.name());
        }
    }

    @Test
    public void anotherUserWhileSignedInSignsInOnANewSession() throws Exception {
        signIn("ana", "ana123");
        String first = sessionId();
        // New credentials on a signed-in session start a new session, seen as a new JSESSIONID,
        // which then belongs to the second user.
        assertNextStep(get("/start?perspective=vendas&user=elisa&password=elisa123"));
        assertNotEquals(first, sessionId());
        assertContains(get("/start?perspective=vendas"), "Usuário: elisa");
    }

    @Test
    public void tokenSignsInAndAnotherUsersTokenOrAMalformedOneIsHandled() throws Exception {
        System.setProperty(FrameworkProperty.TOKEN_ACTIVE.name(), "true");
        try {
            assertNextStep(get("/?token=ana:k7Qx2p"));
            assertContains(get("/start?perspective=vendas"), "Usuário: ana");
            // A malformed token on a signed-in session gives the 500 error page rather than the
            // login page.
            assertContains(get("/start?perspective=vendas&token=malformed"), "Token malformado.", "Status: 500");

            newBrowser();
            assertContains(get("/?token=ana:wrong"), INVALID);
            signIn("elisa", "elisa123");
            assertNextStep(get("/start?perspective=vendas&token=ana:k7Qx2p"));
            assertContains(get("/start?perspective=vendas"), "Usuário: ana");
        } finally {
            System.clearProperty(FrameworkProperty.TOKEN_ACTIVE.name());
        }
    }

    @Test
    public void forgottenPasswordAnswersTheQuestionsAndSetsANewPassword() throws Exception {
        // Recovery goes step by step: each post gets 'Continuar', and the following GET of the
        // root renders the next step.
        assertNextStep(get("/?forgotPassword=true"));
        assertContains(get("/"), "Informe seu usuário");
        assertNextStep(post("/", "user", "fabio"));
        assertContains(get("/"), "Qual a sua cor favorita?", "name=\"answer1\"");
        // Answer fields count from 0 but messages count from 1, so a wrong answer1 is reported as
        // answer 2; an empty field is reported as unanswered instead, and the later ' Azul '
        // passes, so case and surrounding spaces are ignored.
        assertContains(post("/", "answer0", "azul", "answer1", "gato"), "A resposta 2 está incorreta.");
        assertContains(post("/", "answer0", "azul", "answer1", ""), "Há perguntas não respondidas.");
        assertNextStep(post("/", "answer0", " Azul ", "answer1", "rex"));
        assertContains(get("/"), "Alterar senha");
        assertContains(post("/", "newPassword", "nova1", "confirmPassword", "nova2"), "As senhas informadas não conferem.");
        assertNextStep(post("/", "newPassword", "nova1", "confirmPassword", "nova1"));
        assertContains(get("/start?perspective=p"), "Usuário: fabio");

        newBrowser();
        assertContains(post("/", "user", "fabio", "password", "fabio123"), INVALID);
        signIn("fabio", "nova1");
    }

    @Test
    public void forgottenPasswordRefusesUnknownUsersAndUsersWithoutQuestionsAndCancels() throws Exception {
        get("/?forgotPassword=true");
        get("/");
        // An unknown user and one with no security questions get the same refusal.
        assertContains(post("/", "user", "nobody"), "Usuário inválido.");
        assertContains(post("/", "user", "bruno"), "Usuário inválido.");
        assertNextStep(get("/?cancel=true"));
        assertContains(get("/"), "<h1>Login</h1>");
    }

    @Test
    public void markedUserChangesThePasswordAndSignsInWithTheNewOne() throws Exception {
        // This account is marked to change its password, so a correct login leads to the change
        // page before the application.
        assertNextStep(post("/", "user", "bruno", "password", "bruno123"));
        assertContains(get("/"), "Alterar senha");
        assertNextStep(post("/", "newPassword", "b2", "confirmPassword", "b2"));
        assertContains(get("/start?perspective=p"), "Usuário: bruno");

        newBrowser();
        assertContains(post("/", "user", "bruno", "password", "bruno123"), INVALID);
        signIn("bruno", "b2");
    }

    @Test
    public void singleSubstitutionOffersTheUserFirstAndActsForThePickedOne() throws Exception {
        System.setProperty(SecurityManagerImpl.SUBSTITUTE_TYPE, "SINGLE");
        try {
            signIn("carla", "carla123");
            String choice = get("/");
            // In SINGLE mode the signed-in user comes first, then the users it may act for, each
            // as an option whose value is the user's id; users outside that list are not offered.
            assertContains(choice, "value=\"3\"> carla", "value=\"1\"> ana", "value=\"4\"> davi");
            assertFalse(choice.contains("elisa"));
            assertNextStep(post("/", "substitutedUserId", "1"));
            // After a pick, the signed-in user stays as Usuário and the picked one appears as
            // substituted.
            assertContains(get("/start?perspective=p"), "Usuário: carla", "Substituindo: ana</p>");
        } finally {
            System.clearProperty(SecurityManagerImpl.SUBSTITUTE_TYPE);
        }
    }

    @Test
    public void multipleSubstitutionActsForAllAfterConfirmation() throws Exception {
        System.setProperty(SecurityManagerImpl.SUBSTITUTE_TYPE, "MULTIPLE");
        try {
            signIn("carla", "carla123");
            String choice = get("/");
            // In MULTIPLE mode nothing is picked: the list leaves out the signed-in user, and
            // confirming acts for every listed user, space-separated.
            assertContains(choice, "Usuários substituídos", "joinedUserConfirmation");
            assertFalse(choice.contains("carla"));
            assertNextStep(post("/", "joinedUserConfirmation", "true"));
            assertContains(get("/start?perspective=p"), "Substituindo: ana davi</p>");
        } finally {
            System.clearProperty(SecurityManagerImpl.SUBSTITUTE_TYPE);
        }
    }

    @Test
    public void substitutedIdOutsideTheListOrAfterSignInGivesAnError() throws Exception {
        System.setProperty(SecurityManagerImpl.SUBSTITUTE_TYPE, "SINGLE");
        try {
            signIn("carla", "carla123");
            get("/");
            // An id that was not offered gives an error and ends the sign-in, so the root shows
            // the login page.
            assertContains(post("/", "substitutedUserId", "5"), "Usuário substituído selecionado é inválido.");
            assertContains(get("/"), "<h1>Login</h1>");

            signIn("carla", "carla123");
            get("/");
            post("/", "substitutedUserId", "4");
            assertContains(post("/start?perspective=p", "substitutedUserId", "4"), "Ação indisponível");
        } finally {
            System.clearProperty(SecurityManagerImpl.SUBSTITUTE_TYPE);
        }
    }

    @Test
    public void weekPeriodWarnsTenAndFiveMinutesBeforeItsEndOnceEachThenEndsTheSession() throws Exception {
        // This account's period ends at 18:00, so 17:45 leaves 15 minutes, outside the 10-minute
        // warning window.
        setTime(2026, 12, 14, 17, 45); // a Monday
        signIn("davi", "davi123");
        assertFalse(get("/start?perspective=p").contains("minuto"));
        setTime(2026, 12, 14, 17, 51);
        // At 17:51, 9 minutes are left and the warning shows once; the next request at the same
        // time has none, and 17:56 gives the 5-minute warning with 4 left.
        assertContains(get("/start?perspective=p"), "O seu horário de acesso termina em 9 minuto(s).");
        assertFalse(get("/start?perspective=p").contains("minuto"));
        setTime(2026, 12, 14, 17, 56);
        assertContains(get("/start?perspective=p"), "termina em 4 minuto(s).");
        assertFalse(get("/start?perspective=p").contains("minuto"));
        setTime(2026, 12, 14, 18, 0);
        assertContains(get("/start?perspective=p"), "Acesso fora do horário permitido.", "Status: 500");
        assertContains(get("/"), "<h1>Login</h1>");

        setTime(2026, 12, 19, 10, 0); // a Saturday
        assertContains(post("/", "user", "davi", "password", "davi123"), INVALID);
    }

    @Test
    public void passwordNearItsExpiryIsWarnedOnceAfterSignIn() throws Exception {
        setTime(2026, 12, 1, 10, 0);
        signIn("elisa", "elisa123");
        assertFalse(get("/start?perspective=p").contains("expira"));

        newBrowser();
        setTime(2026, 12, 17, 10, 0);
        signIn("elisa", "elisa123");
        // Sixteen days later the expiry warning appears on the first page after sign-in and not on
        // the next.
        assertContains(get("/start?perspective=p"), "A sua senha expira em 4 dia(s).");
        assertFalse(get("/start?perspective=p").contains("expira"));
    }

    @Test
    public void everySignedInPathShowsTheErrorPageWhenTheFrameworkDidNotStart() throws Exception {
        System.setProperty(SecurityManagerProvider.USERS_FILE, "does-not-exist.properties");
        try {
            // Pointing the users file at a missing path and restarting makes start-up fail;
            // restoring the property, restarting and signing in shows that the webapp recovers.
            restartWebapp();
            for (String path : new String[] {"/", "/start?perspective=p", "/dumpPoolInfo", "/upload"}) {
                assertContains(post(path, "user", "ana", "password", "ana123"), "O sistema está indisponível");
            }
        } finally {
            System.clearProperty(SecurityManagerProvider.USERS_FILE);
            restartWebapp();
        }
        signIn("ana", "ana123");
    }

    private static void setTime(int year, int month, int day, int hour, int minute) {
        // The local time is taken in the JVM's default zone; only code reading the Joda clock sees
        // it, not System.currentTimeMillis.
        DateTimeUtils.setCurrentMillisFixed(new LocalDateTime(year, month, day, hour, minute).toDateTime().getMillis());
    }
}
