package games.h365.sdk.payment;

public class PaymentData {
	public String getOrderId() {
		return orderId;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public String getMessage() {
		return message;
	}

	public PaymentItem getItem() {
		return item;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * Purchase item checkout data
	 * @param orderId Internal payment history ID. Server defined.
	 * @param callbackUrl Internal http callback URL. Server defined.
	 * @param message Optional message value, can be empty string.
	 * @param item Purchase item, could be CashItem or ItemPack
	 */
	public PaymentData(String orderId, String callbackUrl, String message, PaymentItem item) {
		this(orderId, callbackUrl, message, item, "USD");
	}

	public PaymentData(String orderId, String callbackUrl, String message, PaymentItem item, String currency) {
		this.orderId = orderId;
		this.callbackUrl = callbackUrl;
		this.message = message;
		this.item = item;
		this.currency = currency;
	}

	private String orderId;
	private String callbackUrl;
	private String message;
	private PaymentItem item;
	private String currency;
}
