package expo.modules.vokrocalls

/** Notification channel id for campaigns. */
private const val CAMPAIGN_CHANNEL = "campaigns"

/** Notification channel id for follow-ups. */
private const val FOLLOW_UP_CHANNEL = "follow_ups"

/** Request code for picking the recording folder. */
private const val PICK_RECORDING_FOLDER = 4711
