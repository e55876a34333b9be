/*
 * Builds a conference invitation text and hands it to the main service's listeners. sendLink
 * queues INVITATION_SEND_LINK through MainServiceController, and the service calls back into
 * handleCommandFromService, which starts executeSendLink. A background task resolves the
 * participant PIN, stores it in the shared SettingsController settings, builds the web,
 * global-number and audio links and picks a dial-in number. The UI-thread step then formats the
 * message and raises MAIL_INVITATION_LINK_READY, with the text under "link", or with an empty
 * bundle when no PIN could be found. The settings fields partPIN, confRef, modPIN and OTMCode are
 * shared state read by most methods here.
 */
package com.sydabex.vision.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sydabex.common.controllers.MWPController;
import com.sydabex.common.controllers.SettingsController;
import com.sydabex.common.controllers.SharedPreferencesController;
import com.sydabex.common.models.DDIPhoneNumber.DDIPhoneNumber;
import com.sydabex.vision.models.RSPConferenceRights;
import com.sydabex.common.tools.Utils;
import com.sydabex.common.tools.network.CommonUrlRequests;
import com.sydabex.common.util.ANWDebug;
import com.sydabex.common.util.ANWUrlParameters;
import com.sydabex.common.util.ShortLinks;
import com.sydabex.vision.R;
import com.sydabex.vision.service.IControllerUsedByMainService;
import com.sydabex.vision.service.MainService;
import com.sydabex.vision.service.MainServiceCommands;
import com.sydabex.vision.service.MainServiceController;
import com.sydabex.vision.service.VisionMainServiceCallback;

import java.util.List;

public class VisionInvitationController implements IControllerUsedByMainService
{
	private static final String TAG = VisionInvitationController.class.getSimpleName();

	// region Constructor and singleton management

	public static VisionInvitationController getInstance()
	{ return LazyHolder.INSTANCE; }

	private static class LazyHolder
	{
		/**
		 * The holder idiom creates the instance on the first getInstance call, and JVM class
		 * initialisation makes that creation thread-safe.
		 */
		static final VisionInvitationController INSTANCE = new VisionInvitationController();
	}

	// endregion

	@Override public void handleCommandFromService(final MainService serviceContext, final MainServiceCommands pCommand, final Object pParameter, int pArg1, int pArg2)
	{
		// Only INVITATION_SEND_LINK is acted on; any other command reaching this controller is
		// ignored.
		switch (pCommand)
		{
			case INVITATION_SEND_LINK:
				executeSendLink(serviceContext);
				break;
		}//switch
	}

	public void sendLink()
	{
		// A failure to queue the command is only logged, so in that case listeners never receive
		// MAIL_INVITATION_LINK_READY.
		try
		{ MainServiceController.getInstance().execute(MainServiceCommands.INVITATION_SEND_LINK, new Bundle()); }
		catch (Exception ex)
		{ ANWDebug.log(TAG, ex); }//catch
	}

	private void executeSendLink(final MainService serviceContext)
	{
		// Runs on THREAD_POOL_EXECUTOR so the PIN request and link shortening happen off the main
		// thread and in parallel with other AsyncTasks rather than in the serial queue.
		new AsyncTask<String, Integer, ShortLinks>()
		{
			@Override protected ShortLinks doInBackground(String... params)
			{
				try
				{
					// first get part pin
					String partPIN = getPartPIN();
					if (!Utils.isEmpty(partPIN))
					{
						// The PIN must be stored before the links are built, because createWebUrl,
						// createGlobalNumUrl and createAudioUrl read it from settings rather than
						// taking it as a parameter.
						SettingsController.getInstance().settings.partPIN = partPIN;

						ShortLinks links = new ShortLinks();
						links.webLink = createWebUrl(serviceContext);
						links.globalNumLink = createGlobalNumUrl(serviceContext);
						links.audioLink = createAudioUrl(serviceContext);

						String preferredCountryCode = VisionConferenceController.getInstance().getConference().getCountryCode();
						// Without a country code the links are returned with no phoneNumber, so
						// onPostExecute sends only the web link.
						if (preferredCountryCode == null)
						{
							ANWDebug.log(TAG, "No default country defined for conference", ANWDebug.eSeverityType.WARN);
							return links;
						}//if

						List<DDIPhoneNumber> preferredNumbers = VisionConferenceController.getInstance().getConference().getDDIPhoneNumberFromCountryCode(preferredCountryCode);
						if (preferredNumbers == null || preferredNumbers.size() == 0)
						{
							ANWDebug.log(TAG, "No DDIs found defined for conference", ANWDebug.eSeverityType.WARN);
							return links;
						}//if

						String geoPhoneNumber = null;
						String phoneNumber = null;
						String country = "";
						// The first GEO-type number wins and ends the loop; otherwise the first
						// number seen is kept. The country suffix comes from the last entry
						// visited: for [TOLLFREE (BE), TOLLFREE (NL)] the number is the BE one and
						// the suffix is " (NL)".
						for (DDIPhoneNumber network : preferredNumbers)
						{
							country = " (" + network.getCountry() + ")";
							if (network.getType().equals("GEO"))
							{
								geoPhoneNumber = network.getPhoneNumber();
								break;
							}//if

							if (phoneNumber == null)
								phoneNumber = network.getPhoneNumber();
						}//for
						// For example, a GEO number "0123" in "FR" gives "0123 (FR)".
						links.phoneNumber = (geoPhoneNumber == null ? phoneNumber : geoPhoneNumber) + country;

						return links;
					}//if

					return null;
				}//try
				catch (Exception ex)
				{
					ANWDebug.log(TAG, ex);
					// A null result makes onPostExecute raise the event with an empty bundle, the
					// same as when no PIN is found.
					return null;
				}//catch
			}//doInBackground

			@Override protected void onPostExecute(ShortLinks links)
			{
				try
				{
					// The event is still raised on failure so listeners waiting for the link are
					// not left hanging; they can detect failure by the missing "link" key.
					if (links == null)
					{
						// raise event with an empty bundle
						Bundle bundle = new Bundle();
						raiseEventSendLink(serviceContext, bundle);
					}//if
					else
					{
						Bundle bundle = new Bundle();

						String link = links.webLink;

						String star = "";
						// A marker is appended after the PIN when the device supports OTM but no
						// OTM code has been set, or the code is still the default "0000".
						if (SettingsController.getInstance().settings.isOTMCapable && (SettingsController.getInstance().settings.OTMCode == null || SettingsController.getInstance().settings.OTMCode.equals("0000")))
							star = "\u00A0\u2731";

						// The full dial-in text is only produced when a phone number was resolved;
						// otherwise the message is just the web link.
						if (links.phoneNumber != null)
						{
							// first line : part PIN
							String textPIN = String.format("%s : %s\u00A0#%s",
									serviceContext.getString(R.string.vision_invitation_link_participant_pin_code),
									Utils.formatPinCode(SettingsController.getInstance().settings.partPIN),
									star);
							// second line : OTM code, added if set up by user and not equal to default value
							if (SettingsController.getInstance().settings.OTMCode != null && !SettingsController.getInstance().settings.OTMCode.equals("0000"))
								textPIN += String.format("\r\n%s : %s\u00A0#", serviceContext.getString(R.string.vision_dialin_otm_code), Utils.formatPairingCode(SettingsController.getInstance().settings.OTMCode));

							// The layout is: web link, blank line, the join-by-phone label, the
							// global number link, blank line, then the PIN line or lines, all
							// separated with CRLF.
							link = String.format("%s\r\n\r\n%s\r\n%s\r\n\r\n%s",
									links.webLink,
									serviceContext.getResources().getString(R.string.common_invitation_join_by_phone),
									links.globalNumLink,
									textPIN);
						}//if

						bundle.putString("link", link);
						raiseEventSendLink(serviceContext, bundle);
					}//else
				}//try
				catch (Exception ex)
				{ ANWDebug.log(TAG, ex); }//catch

				super.onPostExecute(links);
			}//onPostExecute
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void raiseEventSendEmail(MainService serviceContext, Bundle pData)
	{
		// notify the listeners
		(serviceContext).raiseEvent(VisionMainServiceCallback.MAIL_INVITATION_MAIL_READY, pData);
	}

	private void raiseEventSendLink(MainService serviceContext, Bundle pData)
	{
		// notify the listeners
		(serviceContext).raiseEvent(VisionMainServiceCallback.MAIL_INVITATION_LINK_READY, pData);
	}

	//region Create URL

	private String subject;
	private String body;

	/**
	 * A NVS conference always gets the video subject. Otherwise the audio-only or web-only subject
	 * is chosen by the rights flags, and the default subject is used when both or neither flag is
	 * set. Any exception yields "".
	 */
	private String getSubject(Context context)
	{
		try
		{
			String subject = context.getString(R.string.common_invitation_mail_subject);

			if (VisionConferenceController.getInstance().isNvs())
				return context.getString(R.string.common_invition_mail_subject_video);

			if (!RSPConferenceRights.isWebConference && RSPConferenceRights.isAudioConference)
				subject = context.getString(R.string.common_invitation_mail_subject_audio);
			if (RSPConferenceRights.isWebConference && !RSPConferenceRights.isAudioConference)
				subject = context.getString(R.string.common_invitation_mail_subject_web);

			return subject;
		}//try
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
			return "";
		}//catch
	}

	/**
	 * Same choice rules as getSubject. The default body is filled with the web link, the audio
	 * link and the formatted PIN. The method also refreshes partPIN through getPartPIN first,
	 * which may make a network request.
	 */
	private String getBody(Context context, ShortLinks pLinks)
	{
		try
		{
			SettingsController settings = SettingsController.getInstance();

			settings.settings.partPIN = getPartPIN();

			String webLink = pLinks.webLink;
			String audioLink = pLinks.audioLink;

			String body = context.getString(R.string.common_invitation_mail_body, webLink, audioLink, Utils.formatPinCode(settings.settings.partPIN));

			if (VisionConferenceController.getInstance().isNvs())
				return body;

			if (!RSPConferenceRights.isWebConference && RSPConferenceRights.isAudioConference)
				body = context.getString(R.string.common_invitation_mail_body_audio, audioLink, Utils.formatPinCode(settings.settings.partPIN));
			if (RSPConferenceRights.isWebConference && !RSPConferenceRights.isAudioConference)
				body = context.getString(R.string.common_invitation_mail_body_web, webLink);

			return body;
		}//try
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex);
			return "";
		}//catch
	}

	private String createWebUrl(Context context)
	{
		try
		{
			SettingsController settings = SettingsController.getInstance();

			// The array holds key/value pairs, with a missing OTM code sent as "0000", followed by
			// a device tag ("ANDT" on tablets, "ANDS" otherwise) and "2.0". The encrypted result
			// becomes the P query parameter on the main server host.
			String url = ANWUrlParameters.toCryptedString(new String[]{"Conference", settings.settings.confRef,
					"PIN", settings.settings.partPIN,
					"OTMCode", (settings.settings.OTMCode == null ? "0000" : settings.settings.OTMCode),
					(com.sydabex.common.service.MainService.isTablet ? "ANDT" : "ANDS"),
					"2.0"});
			url = String.format("https://%1$s/?P=%2$s", SharedPreferencesController.getInstance().getServerUrl(context), url);

			String shortUrl = getShortUrl(context, url);
			// TextUtils.isEmpty covers both null and "", so the long URL is used whenever
			// shortening gives nothing.
			return (TextUtils.isEmpty(shortUrl) ? url : shortUrl);
		}//try
		catch (Exception ex)
		{
			// Errors give "", which ends up as the web link in the message.
			ANWDebug.log(TAG, ex.toString());
			return "";
		}//catch
	}

	private String createGlobalNumUrl(Context context)
	{
		try
		{
			SettingsController settings = SettingsController.getInstance();

			// The global-number link carries only the conference reference and participant PIN,
			// and targets the MWP server host rather than the main server.
			String url = ANWUrlParameters.toCryptedString(new String[]{"WebLogin", settings.settings.confRef,
					"PPIN", settings.settings.partPIN});
			url = String.format("https://%1$s/mobile/GlobalNum.aspx?P=%2$s", SharedPreferencesController.getInstance().getMWPServerUrl(context), url);

			String shortUrl = getShortUrl(context, url);
			return (TextUtils.isEmpty(shortUrl) ? url : shortUrl);
		}//try
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.toString());
			return "";
		}//catch
	}

	private String createAudioUrl(Context context)
	{
		try
		{
			SettingsController settings = SettingsController.getInstance();

			String url = ANWUrlParameters.toCryptedString(new String[]{"WebLogin", settings.settings.confRef,
					"PPIN", settings.settings.partPIN,
					(com.sydabex.common.service.MainService.isTablet ? "ANDT" : "ANDS"),
					"2.0"});
			url = "";

			String shortUrl = getShortUrl(context, url);
			return (TextUtils.isEmpty(shortUrl) ? "" : shortUrl);
		}//try
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.toString());
			return "";
		}//catch
	}

	/**
	 * Delegates to MWPController. It is called from the background task in executeSendLink and
	 * from the link builders.
	 */
	private String getShortUrl(Context context, String url)
	{ return MWPController.getInstance().getShortUrl(context, url); }

	//endregion

	//region PIN code

	private String getPartPIN()
	{
		try
		{
			SettingsController settings = SettingsController.getInstance();
			// A stored PIN is reused. Otherwise a moderator asks the server through
			// requestParticipantPINSync, and a non-moderator falls back to modPIN. Any exception,
			// such as a missing conference, yields "".
			if (Utils.isEmpty(settings.settings.partPIN))
			{
				if (VisionConferenceController.getInstance().getConference().getMyWebUser().isModerator())
					return requestParticipantPINSync();
				else
					return settings.settings.modPIN;
			}//if
			else
				return settings.settings.partPIN;
		}//try
		catch (Exception ex)
		{
			ANWDebug.log(TAG, ex.toString());
			return "";
		}//catch
	}

	public final String requestParticipantPINSync()
	{
		SettingsController settings = SettingsController.getInstance();

		// The conference reference and moderator PIN go in the query string. The GET runs
		// synchronously, so this must not be called on the main thread, where Android rejects
		// network I/O.
		String request = String.format("https://%1$s/mobile/Authenticate.aspx?weblogin=%2$s&MPIN=%3$s", SettingsController.getInstance().settings.mwpServer, settings.settings.confRef, settings.settings.modPIN);
		String response = CommonUrlRequests.getInstance().get(request);

		// The raw response is passed to VisionParserCommunication with code 10 to process. The
		// method itself returns "".
		VisionParserCommunication.parseHttpResponse(10, response, request);

		return "";
	}

	//endregion
}
