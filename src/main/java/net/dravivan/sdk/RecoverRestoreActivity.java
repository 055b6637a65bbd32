package net.dravivan.sdk;

/**
 * The recover form where a recovery code is entered, shown as the generate form is.
 */
public class RecoverRestoreActivity extends RecoverGenerateActivity {

	@Override
	String formUrl() {
		return Const.WEB_RECOVER_RESTORE;
	}

	@Override
	void close() {
		AppC.closedRecoverRestore();
		finish();
	}
}
