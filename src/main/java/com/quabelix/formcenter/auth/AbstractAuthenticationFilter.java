/*
 * Runs each request through a login state machine kept in the HttpSession. The filter locks on the
 * session object and reads the current AuthenticationState from a session attribute. A logged-in
 * request goes down the filter chain. Any other request goes to the handler for its state:
 * credential or token login, the forgotten-password username and security-question steps, password
 * change, substitute-user selection, or week-period checks. Handlers render pages through an
 * IIOProcessor chosen per request and store the next state, so the state written by one request
 * decides how the next is handled. Calls to the security manager run inside a new ISessionManager
 * that is stopped in a finally block.
 */
package com.quabelix.formcenter.auth;

import com.quabelix.FrameworkProperty;
import com.quabelix.formcenter.processor.HttpRequestDescriptor;
import com.quabelix.formcenter.servlet.IOProcessorHelper;
import com.quabelix.http.AbstractSeniortoolsFilter;
import com.quabelix.http.ContextHelper;
import com.quabelix.http.SeniortoolsContextListener;
import com.quabelix.internal.IWritableSecurityManager;
import com.quabelix.internal.IWritableUser;
import com.quabelix.security.AuthenticationType;
import com.quabelix.security.ISecurityManager;
import com.quabelix.security.ISubstitutedUser;
import com.quabelix.security.IUser;
import com.quabelix.security.SecurityManagerProvider;
import com.quabelix.security.SubstituteUserType;
import com.quabelix.security.impl.ChangePasswordHelper;
import com.quabelix.security.impl.G5BinaryHelper;
import com.quabelix.security.impl.MalformedTokenException;
import com.quabelix.security.impl.TokenUtils;
import com.quabelix.ui.core.FilterMessageList;
import com.quabelix.ui.core.FormcenterException;
import com.quabelix.ui.core.IIOProcessor;
import com.quabelix.ui.core.RequestProperties;
import com.quabelix.util.Context;
import com.quabelix.util.ISessionManager;
import com.quabelix.util.ResourceUnavailableException;
import com.quabelix.util.SessionManagerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only non-private member is innerDoFilter. All helpers are static and keep their state in
 * HttpSession attributes under the keys below, never in fields, so each session advances its own
 * login flow on its own.
 */
public abstract class AbstractAuthenticationFilter extends
        AbstractSeniortoolsFilter {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(AbstractAuthenticationFilter.class);

	/**
	 * Session attribute holding the AuthenticationState. A missing value is treated as NONE, so a
	 * new session always starts at the first-login step.
	 */
	private static final String STATE_KEY = "AUTHENTICATION_STATE_KEY";
	/**
	 * Holds the IUser found by the forgotten-password step or after a USER_MUST_CHANGE_PASSWORD
	 * error. The question check reads it, and the password change uses it when the security
	 * manager has no current user.
	 */
	private static final String USER_KEY = "USER_KEY";
	/**
	 * Question texts for the user, stored by routeInformingUserRequest and copied into the page
	 * parameters each time the question page is rendered.
	 */
	private static final String QUESTIONS_LIST_KEY = "QUESTIONS_LIST_KEY";
	/**
	 * The two flags below make verifyWeekPeriods add each expiry warning once per session: the
	 * first asks for a message with the argument 10, the second with 5.
	 */
	private static final String FIRST_WARNING_GIVEN_KEY = "FIRST_WARNING_GIVEN_KEY";
	private static final String SECOND_WARNING_GIVEN_KEY = "SECOND_WARNING_GIVEN_KEY";

	protected void innerDoFilter(HttpServletRequest request,
			HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Marks every response under this filter as not cacheable, so each login step is requested
		// again rather than shown from a cached page.
		response.setHeader("Cache-Control", "no-cache");

		// Log-off and destroy requests pass straight through, before a session is created and
		// before any state check.
		if (isDestroySessionRequest(request)) {
			chain.doFilter(request, response);
			return;
		}

		// Creates the session if needed and serializes requests that get the same session object,
		// so two requests cannot read and advance the same state at once.
		HttpSession session = request.getSession(true);
		synchronized (session) {
			// If the server did not start successfully, every request gets the 500 error page and
			// stops here, whatever its state.
			if (!SeniortoolsContextListener.getServerStartedSuccessfully()) {
				ResourceUnavailableException e = new ResourceUnavailableException(
						"O sistema está indisponível pois existem erros de compilação nas customizações. Para corrigir o problema, edite as customizações pela ferramenta Senior Developer.");
				LOGGER.error(e.getMessage(), e);
				printLoginException(new FilterObjects(request, response,
						session, chain), e);
				return;
			}

			AuthenticationState currentState = (AuthenticationState) session
					.getAttribute(STATE_KEY);
			// A stored LOGGED state with no current user in the security manager is downgraded to
			// NONE, which forces a fresh login on this request.
			if (currentState == null
					|| (currentState == AuthenticationState.LOGGED &&
                            SecurityManagerProvider.getInstance().getCurrentUser() == null)) {
				currentState = AuthenticationState.NONE;
			}

			if (currentState == AuthenticationState.LOGGED) {
				IUser currentUser = SecurityManagerProvider.getInstance()
						.getCurrentUser();
				if (currentUser != null) {
					// Submitting a different identity on a logged session starts over. Example:
					// the current user is "ana" and the request carries user_name=bob. The session
					// is invalidated and replaced, ContextHelper.setUp runs on the new one, the
					// state becomes NONE, and routeFirstRequest then logs in with bob's
					// credentials.
					String username = request
							.getParameter(AuthenticationKey.USER_NAME
									.getValue());
					String token = request
							.getParameter(AuthenticationKey.TOKEN.getValue());

					try {
						if ((username != null && !username.equals(currentUser.getName()))
								|| isTokenCurrentUser(currentUser, token)) {
							session.invalidate();
							session = request.getSession(true);
							ContextHelper.setUp(session);
							currentState = AuthenticationState.NONE;
						}
					} catch (MalformedTokenException e) {
						LOGGER.error(e.getMessage(), e);
						printLoginException(new FilterObjects(request,
								response, session, chain), e);
						return;
					}
				}
			}

			if (currentState == AuthenticationState.LOGGED) {
				// checkParameters blocks substitute-selection posts on a session that is already
				// logged in; other requests continue down the chain.
				if (this.checkParameters(request, response, session, chain)) {
					chain.doFilter(request, response);
				}
			} else {
				FilterObjects filterObjects = new FilterObjects(request,
						response, session, chain);

				// Errors are mapped in three ways. A SecurityException may switch to the
				// password-change flow. A FormcenterException shows the login error page with its
				// message and keeps the current state. Any other exception shows the 500 page and
				// invalidates the session, so the next request starts at NONE.
				try {
					AbstractAuthenticationFilter.routeRequest(filterObjects,
							currentState);
				} catch (com.quabelix.security.SecurityException e) {
					AbstractAuthenticationFilter.handleSecurityException(
							filterObjects, e);
				} catch (FormcenterException e) {
					AbstractAuthenticationFilter.handleException(filterObjects,
							e.getMessage());
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					AbstractAuthenticationFilter.printLoginException(
							filterObjects, e);
					session.invalidate();
				}
			}
		}
	}

	/**
	 * Returns true only when token mode is on, the token is not blank, and the user name inside
	 * the token differs from the current user's name. For example, a token for "bob" on a session
	 * of "ana" yields true. A null or blank token always yields false.
	 */
	private static boolean isTokenCurrentUser(IUser currentUser, String token)
			throws MalformedTokenException {
		if (FrameworkProperty.TOKEN_ACTIVE.getBoolean()
				&& StringUtils.isNotBlank(token)
				&& !currentUser.getName().equals(TokenUtils.getUserName(token))) {
			return true;
		} else {
			return false;
		}
	}

	private static void routeRequest(FilterObjects filterObjects,
			AuthenticationState currentState)
			throws com.quabelix.security.SecurityException, IOException,
			ServletException {
		// MUST_ states render a page for their step. The matching _ING states process the
		// submitted form, or render the page again when the form fields are absent.
		switch (currentState) {
		case NONE:
			routeFirstRequest(filterObjects);
			break;
		case MUST_INFORM_USER:
			AbstractAuthenticationFilter.routeInformUserPage(filterObjects);
			break;
		case INFORMING_USER:
			AbstractAuthenticationFilter
					.routeInformingUserRequest(filterObjects);
			break;
		case MUST_ANSWER_QUESTIONS:
			AbstractAuthenticationFilter.handleQuestionsPage(filterObjects);
			break;
		case ANSWERING_QUESTIONS:
			AbstractAuthenticationFilter.routeQuestionPageRequest(filterObjects);
			break;
		case MUST_CHANGE_PASSWORD:
			AbstractAuthenticationFilter.handleChangePasswordPage(filterObjects);
			break;
		case CHANGING_PASSWORD:
			AbstractAuthenticationFilter
					.routeChangePasswordRequest(filterObjects);
			break;
		case MUST_SELECT_SUBSTITUTION:
			AbstractAuthenticationFilter.handleSubstituteUser(filterObjects);
			break;
		case SELECTING_SUBSTITUTION:
			AbstractAuthenticationFilter
					.routeSubstitutionScreenRequest(filterObjects);
			break;
		case LOGGED_WITH_WEEK_PERIODS:
			AbstractAuthenticationFilter.verifyWeekPeriods(filterObjects);
			break;
		default:
			// LOGGED never reaches this switch because innerDoFilter handles it first. Any other
			// state without a case throws.
			throw new RuntimeException("The state '".concat(currentState
					.toString()).concat("' is not supported."));
		}
	}

	private static void routeFirstRequest(FilterObjects filterObjects)
			throws IOException, com.quabelix.security.SecurityException,
			ServletException {
		// Boolean.valueOf is true only for "true" in any case. A missing parameter gives false and
		// leads to a normal login.
		boolean forgotPassword = Boolean.valueOf(filterObjects.request
				.getParameter(AuthenticationKey.FORGOT_PASSWORD.getValue()));
		if (forgotPassword) {
			// The state is stored before the step finish is handled, and the boolean that call
			// returns is ignored, so the next request always lands in routeInformUserPage.
			filterObjects.session.setAttribute(STATE_KEY,
					AuthenticationState.MUST_INFORM_USER);
			AbstractAuthenticationFilter.handleNextStep(filterObjects);
		} else {
			try {
				String username = filterObjects.request
						.getParameter(AuthenticationKey.USER_NAME.getValue());
				String password = filterObjects.request
						.getParameter(AuthenticationKey.PASSWORD.getValue());
				String token = filterObjects.request
						.getParameter(AuthenticationKey.TOKEN.getValue());
				// Without a user_name parameter, both username and password come from framework
				// properties, even if a password parameter was sent.
				if (username == null) {
					username = FrameworkProperty.AUTH_USER.get();
					password = FrameworkProperty.AUTH_PASSWORD.get();
				}

				boolean tokenActive = FrameworkProperty.TOKEN_ACTIVE
						.getBoolean();
				IUser user = null;
				// Authentication needs both username and password, or a non-null token with token
				// mode on. A non-blank token takes priority. A blank token in token mode falls
				// through to the credential call with whatever username and password hold.
				if (((username != null && password != null) || (token != null && tokenActive))) {

					if (tokenActive && StringUtils.isNotBlank(token)) {
						user = AbstractAuthenticationFilter.authenticate(token);
					} else {
						user = AbstractAuthenticationFilter.authenticate(
								username, password);
					}

					AbstractAuthenticationFilter.routeAfterAuthenticated(
							filterObjects, user);
				} else {
					// With no usable credentials, the login page is shown and the state stays
					// NONE.
					AbstractAuthenticationFilter.loadLoginPage(filterObjects);
				}
			} catch (com.quabelix.security.SecurityException e) {
				LOGGER.error(e.getMessage(), e);
				com.quabelix.security.SecurityException.ErrorCode defaultError = com.quabelix.security.SecurityException.ErrorCode.INVALID_USERNAME_OR_PASSWORD;
				if (com.quabelix.security.SecurityException.ErrorCode.USER_MUST_CHANGE_PASSWORD
						.equals(e.getErrorCode())) {
					defaultError = com.quabelix.security.SecurityException.ErrorCode.USER_MUST_CHANGE_PASSWORD;
				}
				throw new com.quabelix.security.SecurityException(
						defaultError, new String[0]);
			}
		}
	}

	/**
	 * Copies the submitted username into the page parameters so the page can show it. The state
	 * moves to INFORMING_USER before rendering, and the login page is requested with true, where
	 * loadLoginPage passes false.
	 */
	private static void routeInformUserPage(FilterObjects filterObjects)
			throws IOException {
		Map<String, Object> requestParameters = filterObjects.descriptor
				.getModifiableParametersMap();
		String username = filterObjects.request
				.getParameter(AuthenticationKey.USER_NAME.getValue());
		requestParameters
				.put(AuthenticationKey.USER_NAME.getValue(), username);
		filterObjects.session.setAttribute(STATE_KEY,
				AuthenticationState.INFORMING_USER);
		filterObjects.ioProcessor.handleLoginRequest(filterObjects.descriptor,
				filterObjects.response.getOutputStream(), true);
	}

	private static void routeInformingUserRequest(FilterObjects filterObjects)
			throws com.quabelix.security.SecurityException, IOException {
		String username = filterObjects.request
				.getParameter(AuthenticationKey.USER_NAME.getValue());
		String cancel = filterObjects.request
				.getParameter(AuthenticationKey.CANCEL.getValue());
		// A request with neither a username nor a cancel flag is not a form submission, so the
		// username page is rendered again.
		if (username == null && cancel == null) {
			AbstractAuthenticationFilter.routeInformUserPage(filterObjects);
		} else {
			// A cancel value of "true" resets the state to NONE and ends this request here.
			if (!cancelToLoginPage(filterObjects, cancel)) {
				ISessionManager manager = SessionManagerFactory.newInstance();
				try {
					IUser user = SecurityManagerProvider
							.getInstance()
							.getUser(username);
					// An unknown user raises FormcenterException. innerDoFilter turns it into the
					// login error page and the state stays INFORMING_USER, so the user can try
					// another name.
					if (user == null) {
						throw new FormcenterException(
								com.quabelix.security.SecurityException.ErrorCode.INVALID_USERNAME
										.getMessage());
					}
					try {
						List<String> userQuestions = SecurityManagerProvider
								.getInstance().getUserQuestions(user);
						filterObjects.session.setAttribute(QUESTIONS_LIST_KEY,
								userQuestions);
						// The step finish is handled before the state and user are stored, and its
						// result does not change what is stored. The next request renders the
						// question page.
						AbstractAuthenticationFilter
								.handleNextStep(filterObjects);
						filterObjects.session
								.setAttribute(
										STATE_KEY,
										AuthenticationState.MUST_ANSWER_QUESTIONS);
						filterObjects.session.setAttribute(USER_KEY, user);
					} catch (com.quabelix.security.SecurityException e) {
						LOGGER.error(e.getMessage(), e);
						com.quabelix.security.SecurityException.ErrorCode defaultError = com.quabelix.security.SecurityException.ErrorCode.INVALID_USERNAME;
						if (com.quabelix.security.SecurityException.ErrorCode.USER_MUST_CHANGE_PASSWORD
								.equals(e.getErrorCode())) {
							defaultError = com.quabelix.security.SecurityException.ErrorCode.USER_MUST_CHANGE_PASSWORD;
						}
						throw new com.quabelix.security.SecurityException(
								defaultError, new String[0]);
					}
				} finally {
					manager.stop(Context
								.current());
				}
			}
		}
	}

	/**
	 * Renders the stored questions, then moves to ANSWERING_QUESTIONS so the next request is
	 * checked as a set of answers.
	 */
	private static void handleQuestionsPage(FilterObjects filterObjects)
			throws IOException {
		Map<String, Object> requestParameters = filterObjects.descriptor
				.getModifiableParametersMap();
		@SuppressWarnings("unchecked")
		List<String> userQuestions = (List<String>) filterObjects.session
				.getAttribute(QUESTIONS_LIST_KEY);
		requestParameters.put(AuthenticationKey.QUESTIONS_LIST.getValue(),
				userQuestions);
		filterObjects.ioProcessor.handleQuestionForgottenPassword(
				filterObjects.descriptor,
				filterObjects.response.getOutputStream());
		filterObjects.session.setAttribute(STATE_KEY,
				AuthenticationState.ANSWERING_QUESTIONS);
	}

	private static void routeQuestionPageRequest(FilterObjects filterObjects)
			throws IOException {
		String cancel = filterObjects.request
				.getParameter(AuthenticationKey.CANCEL.getValue());
		// Only the field named by the ANSWER key followed by 0 is checked to decide whether this
		// is a submission. If it is missing and no cancel flag is sent, the question page is shown
		// again.
		if (filterObjects.request.getParameter(AuthenticationKey.ANSWER
				.getValue() + 0) == null && cancel == null) {
			handleQuestionsPage(filterObjects);
		} else {
			if (!cancelToLoginPage(filterObjects, cancel)) {
				IUser user = (IUser) filterObjects.session
						.getAttribute(USER_KEY);
				// The loop count comes from the stored answers. Each stored answer at index i must
				// have a submitted field for i, and the question list must be at least as long.
				List<byte[]> answers = user.getAnswers();
				for (int i = 0; i < answers.size(); i++) {
					List<String> questions = user.getQuestions();
					String answer = filterObjects.request
							.getParameter(AuthenticationKey.ANSWER.getValue()
									+ i);
					if (StringUtils.isEmpty(answer)) {
						throw new FormcenterException(
								"Há perguntas não respondidas.");
					}
					// Answers are upper-cased and trimmed before encryption, with the matching
					// question as the first argument. For example, " azul " is encrypted as
					// "AZUL", so case and surrounding spaces never matter. The bytes are then
					// compared with Arrays.equals.
					answer = answer.toUpperCase().trim();
					byte[] currentEncryptAnswer = G5BinaryHelper
							.encryptUserPassword(questions.get(i), answer);
					byte[] expectedEncryptAnswer = answers.get(i);
					if (!Arrays.equals(currentEncryptAnswer,
							expectedEncryptAnswer)) {
						// Answers are numbered from 1 in the message, so a mismatch at i = 2
						// reports answer 3. The first empty or wrong answer stops the check, and
						// the state stays ANSWERING_QUESTIONS.
						throw new FormcenterException(
								"A resposta "
										.concat(Integer.toString(i + 1)
												.concat(" está incorreta.")));
					}
				}
				// Only when every stored answer matches does the flow move on to choosing a new
				// password.
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.MUST_CHANGE_PASSWORD);
				AbstractAuthenticationFilter.handleNextStep(filterObjects);
			}
		}
	}

	/**
	 * The state is stored before rendering, so the next request is read as a submission of the
	 * password form.
	 */
	private static void handleChangePasswordPage(FilterObjects filterObjects)
			throws IOException {
		filterObjects.session.setAttribute(STATE_KEY,
				AuthenticationState.CHANGING_PASSWORD);
		filterObjects.ioProcessor.handleChangePasswordRequest(
				filterObjects.descriptor,
				filterObjects.response.getOutputStream());
	}

	private static void routeChangePasswordRequest(FilterObjects filterObjects)
			throws IOException, com.quabelix.security.SecurityException,
			ServletException {
		String newPassword = filterObjects.request
				.getParameter(AuthenticationKey.NEW_PASSWORD.getValue());
		String confirmPassword = filterObjects.request
				.getParameter(AuthenticationKey.CONFIRM_PASSWORD.getValue());
		String cancel = filterObjects.request
				.getParameter(AuthenticationKey.CANCEL.getValue());
		// If the new-password, confirmation and cancel fields are all absent, the form is shown
		// again.
		if (newPassword == null && confirmPassword == null && cancel == null) {
			handleChangePasswordPage(filterObjects);
		} else {
			if (!cancelToLoginPage(filterObjects, cancel)) {
				// StringUtils.equals is null-safe. A mismatch raises FormcenterException, which
				// shows the login error and keeps CHANGING_PASSWORD.
				if (!StringUtils.equals(newPassword, confirmPassword)) {
					throw new FormcenterException(
							"As senhas informadas não conferem.");
				} else {
					// Prefers a user already logged on in the security manager. Otherwise it uses
					// the user stored under USER_KEY by the question step or by
					// handleSecurityException.
					IUser user = SecurityManagerProvider.getInstance()
							.getCurrentUser();
					if (user == null) {
						user = (IUser) filterObjects.session
								.getAttribute(USER_KEY);
					}
					ISessionManager manager = SessionManagerFactory
							.newInstance();
					try {
					    // After the change, the user is authenticated again with the new password.
					    // The rest of login, including substitution, logon and state, then runs
					    // exactly as for a fresh login.
					    ChangePasswordHelper.changePassword(user, newPassword);
						IUser authenticatedUser = AbstractAuthenticationFilter
								.authenticate(user.getName(), newPassword);
						AbstractAuthenticationFilter.routeAfterAuthenticated(
								filterObjects, authenticatedUser);
					} finally {
						manager.stop(Context
									.current());
					}
				}
			}
		}
	}

	/**
	 * Processes the substitute-user selection form. The session holds the candidate list and the
	 * authenticated user, stored earlier by routeAfterAuthenticated.
	 */
	private static void routeSubstitutionScreenRequest(FilterObjects filterObjects)
			throws com.quabelix.security.SecurityException, IOException {
		String joinedUserConfirmation = filterObjects.request
				.getParameter(SubstituteUserKey.JOINED_USER_CONFIRMATION
						.getValue());
		String selectedSubstituted = filterObjects.request
				.getParameter(SubstituteUserKey.SUBSTITUTED_USER_ID.getValue());
		// Without a confirmation or a selected id, the selection page is rendered again.
		if (joinedUserConfirmation == null && selectedSubstituted == null) {
			AbstractAuthenticationFilter.handleSubstituteUser(filterObjects);
		} else {
			@SuppressWarnings("unchecked")
			List<ISubstitutedUser> substitutedUsers = (List<ISubstitutedUser>) filterObjects.session
					.getAttribute(SubstituteUserKey.SUBSTITUTED_USER_LIST
							.getValue());
			IWritableUser user = (IWritableUser) filterObjects.session
					.getAttribute(SubstituteUserKey.AUTHENTICATED_USER
							.getValue());
			// An id that is not in the stored list throws IllegalArgumentException, and a
			// non-numeric id fails in Long.parseLong. innerDoFilter handles both as unexpected
			// errors: it shows the 500 page and invalidates the session.
			validateSelectedSusbtitutedUser(selectedSubstituted,
					substitutedUsers);
			
			try {
			    IWritableSecurityManager securityManager = (IWritableSecurityManager) SecurityManagerProvider
					    .getInstance();
    			// In SINGLE mode, only the chosen entry is kept. In other modes, every listed
    			// substitute is attached to the user.
    			if (securityManager.getSubstituteType() == SubstituteUserType.SINGLE) {
    				ISubstitutedUser searchSubstitutedUser = searchSubstitutedUser(
    						substitutedUsers, Long.parseLong(selectedSubstituted));
    				substitutedUsers = new ArrayList<ISubstitutedUser>(1);
    				substitutedUsers.add(searchSubstitutedUser);
    			}
    			user.setSubstitutedUsers(converteToIUserList(substitutedUsers));
    			securityManager.logon(user);
			} finally {
			    // Shareable resources are retained whether or not logon succeeds.
			    Context.current().retainShareableResources();
            }

			// The temporary selection attributes are removed only after logon succeeded. A failed
			// logon leaves them in place for another attempt.
			filterObjects.session
					.removeAttribute(SubstituteUserKey.SUBSTITUTED_USER_LIST
							.getValue());
			filterObjects.session
					.removeAttribute(SubstituteUserKey.AUTHENTICATED_USER
							.getValue());
			// The step-finish page is written before the state is set, and its boolean result is
			// ignored here.
			filterObjects.ioProcessor.handleLoginStepFinish(
					filterObjects.descriptor,
					filterObjects.response.getOutputStream());

			AbstractAuthenticationFilter.setLoggedState(filterObjects, user);
		}
	}

	/**
	 * Maps each substitution entry to its user, keeping the list order.
	 */
	private static List<IUser> converteToIUserList(
			List<ISubstitutedUser> substitutedUsers) {
		List<IUser> user = new ArrayList<IUser>();
		for (ISubstitutedUser substitutedUserInfo : substitutedUsers) {
			user.add(substitutedUserInfo.getUser());
		}
		return user;
	}

	/**
	 * Linear search by user id. Returns the first match, or null when no entry matches or the list
	 * is empty.
	 */
	private static ISubstitutedUser searchSubstitutedUser(
			List<ISubstitutedUser> substitutedUsers, long userId) {

		for (ISubstitutedUser iSubstitutedUser : substitutedUsers) {
			IUser user = iSubstitutedUser.getUser();
			if (user.getId() == userId) {
				return iSubstitutedUser;
			}
		}
		return null;
	}

	/**
	 * Runs for every request in LOGGED_WITH_WEEK_PERIODS. If the week-period check throws, the
	 * error page is shown and the session is invalidated, so the user must log in again.
	 */
	private static void verifyWeekPeriods(FilterObjects filterObjects)
			throws IOException, ServletException {
		ISessionManager manager = SessionManagerFactory.newInstance();
		ISecurityManager securityManager = SecurityManagerProvider
				.getInstance();

		try {
			securityManager.checkWeekPeriod(
					securityManager.getCurrentUser(), LocalDateTime.now());
		} catch (com.quabelix.security.SecurityException e) {
			AbstractAuthenticationFilter.printLoginException(filterObjects, e);
			filterObjects.session.invalidate();
			return;
		} finally {
			manager.stop(Context.current());
		}

		// On the first request, with no flag set, a message is requested with 10. Once that flag
		// is set, later requests ask with 5 until the second flag is set. A null message sets no
		// flag, so the same query runs again on the next request. After both flags are set, no
		// message is requested.
		String message = null;
		String propertyKey = null;
		Boolean firstWarningGiven = (Boolean) filterObjects.session
				.getAttribute(FIRST_WARNING_GIVEN_KEY);
		if (firstWarningGiven != null && firstWarningGiven) {
			Boolean secondWarningGiven = (Boolean) filterObjects.session
					.getAttribute(SECOND_WARNING_GIVEN_KEY);
			if (secondWarningGiven == null || !secondWarningGiven) {
				message = securityManager.getWeekPeriodExpiringMessage(
								LocalDateTime.now(), 5);
				propertyKey = SECOND_WARNING_GIVEN_KEY;
			}
		} else {
			message = securityManager.getWeekPeriodExpiringMessage(
							LocalDateTime.now(), 10);
			propertyKey = FIRST_WARNING_GIVEN_KEY;
		}

		if (message != null) {
			// Requires a FilterMessageList under this key in the current Context. In this class,
			// verifyExpiringPasswordMessage places one there.
			FilterMessageList messages = (FilterMessageList) Context
					.current().get(FilterMessageList.FILTER_MESSAGE_LIST_KEY);
			messages.addMessage(message);
			filterObjects.session.setAttribute(propertyKey, Boolean.TRUE);
		}

		// After the checks, the request faces the same substitution-parameter guard as a plain
		// LOGGED request.
		if (checkParameters(filterObjects.request, filterObjects.response,
				filterObjects.session, filterObjects.chain)) {
			filterObjects.chain.doFilter(filterObjects.request,
					filterObjects.response);
		}
	}

	/**
	 * If checkWeekPeriod returns true, the session goes to LOGGED_WITH_WEEK_PERIODS and every
	 * later request passes through verifyWeekPeriods. If it returns false, plain LOGGED skips
	 * those checks.
	 */
	private static void setLoggedState(FilterObjects filterObjects, IUser user)
			throws com.quabelix.security.SecurityException {
		ISessionManager manager = SessionManagerFactory.newInstance();
		try {
			ISecurityManager securityManager = SecurityManagerProvider
					.getInstance();
			if (securityManager.checkWeekPeriod(user, LocalDateTime.now())) {
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.LOGGED_WITH_WEEK_PERIODS);
			} else {
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.LOGGED);
			}
		} finally {
			manager.stop(Context.current());
		}
		AbstractAuthenticationFilter.verifyExpiringPasswordMessage(
				filterObjects, user);
	}

	private static void verifyExpiringPasswordMessage(
			FilterObjects filterObjects, IUser user)
			throws com.quabelix.security.SecurityException {
		// A new list replaces any earlier one in the Context, so messages collected before logon
		// are dropped.
		FilterMessageList messages = new FilterMessageList();
		Context.current().put(FilterMessageList.FILTER_MESSAGE_LIST_KEY,
				messages);

		// The password-expiry message is looked up only for users whose last authentication used
		// this AuthenticationType.
		if (user.getLastAuthenticationType() == AuthenticationType.SENIOR) {
			ISessionManager manager = SessionManagerFactory.newInstance();
			try {
				ISecurityManager securityManager = SecurityManagerProvider
						.getInstance();
				String passwordExpiringMessage = securityManager
						.getPasswordExpiringMessage(user);
				if (passwordExpiringMessage != null) {
					messages.addMessage(passwordExpiringMessage);
				}
			} finally {
				manager.stop(Context.current());
			}
		}
	}

	/**
	 * Only "true", in any case, counts as a cancel. In that case the state goes back to NONE and
	 * the step finish is handled, and the caller skips its own processing.
	 */
	private static boolean cancelToLoginPage(FilterObjects filterObjects,
			String cancel) throws IOException {
		boolean isCancel = Boolean.parseBoolean(cancel);
		if (isCancel) {
			filterObjects.session
					.setAttribute(STATE_KEY, AuthenticationState.NONE);
			AbstractAuthenticationFilter.handleNextStep(filterObjects);
		}
		return isCancel;
	}

	/**
	 * A user with substitutes is stored with the candidate list. Selection is then deferred to the
	 * next request (MUST_SELECT_SUBSTITUTION) or rendered at once. Without substitutes, the user
	 * is logged on, the logged state is set, and the chain continues when the step finish reports
	 * false.
	 */
	private static void routeAfterAuthenticated(FilterObjects filterObjects,
			IUser user) throws IOException,
			com.quabelix.security.SecurityException, ServletException {
		List<ISubstitutedUser> substituteUsers = getSubstitutedUsers(user);
		if (!substituteUsers.isEmpty()) {
			filterObjects.session.setAttribute(
					SubstituteUserKey.SUBSTITUTED_USER_LIST.getValue(),
					substituteUsers);
			filterObjects.session.setAttribute(
					SubstituteUserKey.AUTHENTICATED_USER.getValue(), user);
			if (handleNextStep(filterObjects)) {
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.MUST_SELECT_SUBSTITUTION);
			} else {
				handleSubstituteUser(filterObjects);
			}
		} else {
			ISecurityManager securityManager = SecurityManagerProvider
					.getInstance();
			try {
			    securityManager.logon(user);
			} finally {
			    Context.current().retainShareableResources();
			}
			AbstractAuthenticationFilter.setLoggedState(filterObjects, user);
			if (!handleNextStep(filterObjects)) {
				filterObjects.chain.doFilter(filterObjects.request,
						filterObjects.response);
			}
		}
	}

	/**
	 * The returned boolean decides at each caller whether the state moves to a MUST_ step for the
	 * next request, or the page or chain is handled at once.
	 */
	private static boolean handleNextStep(FilterObjects filterObjects)
			throws IOException {
		return filterObjects.ioProcessor.handleLoginStepFinish(
				filterObjects.descriptor,
				filterObjects.response.getOutputStream());
	}

	/**
	 * Renders the substitute selection page. Any exception is turned into the error page without
	 * moving the state to SELECTING_SUBSTITUTION.
	 */
	@SuppressWarnings("unchecked")
	private static void handleSubstituteUser(FilterObjects filterObjects)
			throws IOException {
		ISessionManager manager = SessionManagerFactory.newInstance();
		try {
			List<ISubstitutedUser> substitutedUsers = (List<ISubstitutedUser>) filterObjects.session
					.getAttribute(SubstituteUserKey.SUBSTITUTED_USER_LIST
							.getValue());
			IWritableSecurityManager securityManager = (IWritableSecurityManager) SecurityManagerProvider
					.getInstance();
			IUser authenticatedUser = (IUser) filterObjects.session
					.getAttribute(SubstituteUserKey.AUTHENTICATED_USER
							.getValue());
			Map<String, Object> requestParameters = filterObjects.descriptor
					.getModifiableParametersMap();
			SubstituteUserType substituteType = securityManager
					.getSubstituteType();

			// In SINGLE mode, if the authenticated user is not among the candidates, it is
			// inserted at index 0 with null dates so it can be chosen. The insert changes the list
			// object stored in the session.
			ISubstitutedUser substitutedUser = searchSubstitutedUser(
					substitutedUsers, authenticatedUser.getId());
			if (substitutedUser == null
					&& substituteType == SubstituteUserType.SINGLE) {
				substitutedUsers.add(0,
						new AuthenticatedUserSubstituedUser(authenticatedUser));
			}

			requestParameters
					.put(SubstituteUserKey.SUBSTITUTED_USER_LIST.getValue(),
							substitutedUsers);
			requestParameters.put(
					SubstituteUserKey.SUBSTITUTED_USER_TYPE.getValue(),
					substituteType);
			filterObjects.ioProcessor.handleSubstituteUser(
					filterObjects.descriptor,
					filterObjects.response.getOutputStream());
			filterObjects.session.setAttribute(STATE_KEY,
					AuthenticationState.SELECTING_SUBSTITUTION);
		} catch (Exception e) {
			AbstractAuthenticationFilter.printLoginException(filterObjects, e);
		} finally {
			manager.stop(Context.current());
		}
	}

	/**
	 * A null id passes without any check. Otherwise the id must parse as a long and match a user
	 * id in the list.
	 */
	private static void validateSelectedSusbtitutedUser(
			String selectedSubstituted,
			List<ISubstitutedUser> substitutedUsers) {
		if (selectedSubstituted != null) {
			long selectedUserId = Long.parseLong(selectedSubstituted);
			boolean userFound = false;
			for (ISubstitutedUser iUser : substitutedUsers) {
				if (iUser.getUser().getId() == selectedUserId) {
					userFound = true;
					break;
				}
			}
			if (!userFound) {
				throw new IllegalArgumentException(
						"Usuário substituído selecionado é inválido.");
			}
		}
	}

	/**
	 * Returns false, after writing the error page, when the request carries a substituted-user id;
	 * otherwise returns true. Callers continue the chain only on true.
	 */
	private static boolean checkParameters(HttpServletRequest request,
			HttpServletResponse response, HttpSession session, FilterChain chain)
			throws IOException {
		boolean handleException = false;

		if (request
				.getParameter(SubstituteUserKey.SUBSTITUTED_USER_ID.getValue()) != null) {
			handleException = true;
		}

		if (handleException) {
			FilterObjects filterObjects = new FilterObjects(request, response,
					session, chain);
			AbstractAuthenticationFilter
					.printLoginException(
							filterObjects,
							new FormcenterException(
									"Ação indisponível, a sessão de usuário já está criada, favor pressionar F5 para continuar."));
		}
		return !handleException;
	}

	/**
	 * Writes the error page with a 500 status. The exception message is used both as the message
	 * and, after a fixed prefix, as the title.
	 */
	private static void printLoginException(FilterObjects filterObjects,
			Exception e) throws IOException {
		Map<String, Object> requestParameters = filterObjects.descriptor
				.getModifiableParametersMap();
		requestParameters.put(RequestProperties.MESSAGE_TITLE.name(),
				new StringBuilder("Relatório de erro: ").append(e.getMessage())
						.toString());
		requestParameters.put(RequestProperties.MESSAGE.name(), e.getMessage());
		requestParameters.put(RequestProperties.STATUS_CODE.name(), "500");
		filterObjects.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		filterObjects.ioProcessor.handleError(filterObjects.descriptor,
				filterObjects.response.getOutputStream());
	}

	/**
	 * Renders the normal login page, with false as the flag, and leaves the state at NONE.
	 */
	private static void loadLoginPage(FilterObjects filterObjects)
			throws IOException {
		filterObjects.ioProcessor.handleLoginRequest(filterObjects.descriptor,
				filterObjects.response.getOutputStream(), false);

		StringBuilder sb = new StringBuilder();
		sb.append("Basic realm=\"");
		sb.append(filterObjects.request.getServerName());
		sb.append(':');
		sb.append(filterObjects.request.getServerPort());
		sb.append(filterObjects.request.getContextPath());
		sb.append('"');
	}

	/**
	 * Builds a map of single string values. Each name is mapped to getParameter's value, which is
	 * the first value sent, and null values are skipped.
	 */
	private static Map<String, Object> getRequestParameters(
			HttpServletRequest request) {
		Map<String, Object> ret = new HashMap<String, Object>();
		for (String parameter : request.getParameterMap().keySet()) {
			String parameterValue = request.getParameter(parameter);
			if (parameterValue != null) {
				ret.put(parameter, parameterValue);
			}
		}
		return ret;
	}

	/**
	 * Each authentication call runs inside its own ISessionManager, which is stopped even when the
	 * call throws.
	 */
	private static IUser authenticate(String username, String password)
			throws com.quabelix.security.SecurityException {
		ISessionManager manager = SessionManagerFactory.newInstance();
		try {
			ISecurityManager securityManager = SecurityManagerProvider
					.getInstance();
			return securityManager.authenticate(username, password);
		} finally {
			manager.stop(Context.current());
		}
	}

	private static IUser authenticate(String token)
			throws com.quabelix.security.SecurityException {
		ISessionManager manager = SessionManagerFactory.newInstance();
		try {
			ISecurityManager securityManager = SecurityManagerProvider
					.getInstance();
			return securityManager.authenticate(token);
		} finally {
			manager.stop(Context.current());
		}
	}

	/**
	 * When the substitute type is NONE, the security manager is not asked, and an empty immutable
	 * list is returned.
	 */
	private static List<ISubstitutedUser> getSubstitutedUsers(IUser user) {
		ISessionManager manager = SessionManagerFactory.newInstance();
		try {
			IWritableSecurityManager securityManager = (IWritableSecurityManager) SecurityManagerProvider
					.getInstance();
			List<ISubstitutedUser> substitutedUser;
			if (securityManager.getSubstituteType() != SubstituteUserType.NONE) {
				substitutedUser = securityManager.getSubstitutedUser(user);
			} else {
				substitutedUser = Collections.<ISubstitutedUser> emptyList();
			}
			return substitutedUser;
		} finally {
			manager.stop(Context.current());
		}
	}

	/**
	 * For USER_MUST_CHANGE_PASSWORD, the user named in the request is stored under USER_KEY. A
	 * lookup failure is rethrown as RuntimeException, which escapes innerDoFilter because it is
	 * thrown inside a catch block. Other errors show the login error page.
	 */
	private static void handleSecurityException(FilterObjects filterObjects,
			com.quabelix.security.SecurityException e) throws IOException {
		if (com.quabelix.security.SecurityException.ErrorCode.USER_MUST_CHANGE_PASSWORD
				.equals(e.getErrorCode())) {
				String username = filterObjects.request
						.getParameter(AuthenticationKey.USER_NAME.getValue());
								ISessionManager manager = SessionManagerFactory.newInstance();
					try {
					filterObjects.session
							.setAttribute(
									USER_KEY,
									SecurityManagerProvider.getInstance()
											.getUser(username));
					} catch (com.quabelix.security.SecurityException e1) {
						throw new RuntimeException(e1);
					} finally {
					    manager.stop(Context.current());
					}
			// Either defers the password form to the next request (MUST_CHANGE_PASSWORD) or
			// renders it now and waits for the submission (CHANGING_PASSWORD).
			if (handleNextStep(filterObjects)) {
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.MUST_CHANGE_PASSWORD);
			} else {
				filterObjects.session.setAttribute(STATE_KEY,
						AuthenticationState.CHANGING_PASSWORD);
				filterObjects.ioProcessor.handleChangePasswordRequest(
						filterObjects.descriptor,
						filterObjects.response.getOutputStream());
			}
		} else {
			AbstractAuthenticationFilter.handleException(filterObjects,
					e.getMessage());
		}
	}

	/**
	 * Passes the message to the login error page under the "errorMessage" parameter.
	 */
	private static void handleException(FilterObjects filterObjects,
			String message) throws IOException {
		Map<String, Object> requestParameters = filterObjects.descriptor
				.getModifiableParametersMap();
		requestParameters.put("errorMessage", message);
		filterObjects.ioProcessor.handleLoginAuthenticateError(
				filterObjects.descriptor,
				filterObjects.response.getOutputStream());
	}

	/**
	 * /logOff always counts. /destroy counts only when the perspective parameter is exactly
	 * "loginPage".
	 */
	private static boolean isDestroySessionRequest(HttpServletRequest request) {
		if (("/logOff".equals(request.getServletPath()))
				|| ("/destroy".equals(request.getServletPath()) && "loginPage"
						.equals(request.getParameter("perspective")))) {
			return true;
		}
		return false;
	}

	/**
	 * Wraps the authenticated user as a selectable candidate with null start and end dates.
	 */
	private static final class AuthenticatedUserSubstituedUser implements
			ISubstitutedUser {
		private final IUser user;

		public AuthenticatedUserSubstituedUser(IUser user) {
			this.user = user;
		}

		public IUser getUser() {
			return this.user;
		}

		public LocalDate getDateStart() {
			return null;
		}

		public LocalDate getDateEnd() {
			return null;
		}
	}

	/**
	 * Bundles everything a step handler needs. A new instance is built for each use, so every
	 * handler sees one descriptor built from the current request's parameters.
	 */
	private static final class FilterObjects {
		private final HttpServletRequest request;
		private final HttpServletResponse response;
		private final FilterChain chain;
		private final IIOProcessor ioProcessor;
		private final HttpSession session;
		private final HttpRequestDescriptor descriptor;

		FilterObjects(HttpServletRequest request,
				HttpServletResponse response, HttpSession session,
				FilterChain chain) {
			this.request = request;
			this.response = response;
			// Because the header is set on construction, every page rendered through these objects
			// declares ISO-8859-1 HTML, including the error pages.
			this.response.setHeader("Content-Type",
					"text/html; charset=iso-8859-1");
			this.ioProcessor = IOProcessorHelper.getIOProcessor(request);
			this.session = session;
			this.descriptor = new HttpRequestDescriptor(request,
					AbstractAuthenticationFilter.getRequestParameters(request));
			this.chain = chain;
		}
	}
}
