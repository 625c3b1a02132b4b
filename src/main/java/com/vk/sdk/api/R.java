package com.vk.sdk.api;

public final class R {
	private R() {
	}

	public static final class bool {
		public static int com_vk_sdk_init_provider_enabled = 2131034114;

		private bool() {
		}
	}

	public static final class id {
		public static int progress = 2131362482;
		public static int webView = 2131362724;

		private id() {
		}
	}

	public static final class layout {
		public static int vk_webview_auth_dialog = 2131558622;

		private layout() {
		}
	}

	public static final class string {
		public static int vk_captcha_hint = 2131887020;
		public static int vk_confirm = 2131887021;
		public static int vk_message_login_error = 2131887022;
		public static int vk_retry = 2131887023;

		private string() {
		}
	}

	public static final class style {
		public static int VK_Transparent = 2131952191;

		private style() {
		}
	}
}
