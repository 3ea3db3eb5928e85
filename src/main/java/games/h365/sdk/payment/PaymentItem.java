/*
 * Payment line item holding an id, name, unit price, quantity, image URL and description, all set
 * in the constructor. The unit price is a double and the quantity an int, and no method changes
 * the fields after construction.
 */
package games.h365.sdk.payment;

public class PaymentItem {
	private String itemId;
	private String itemName;
	private double unitPrice;
	private int quantity;
	private String imageUrl;
	private String description;

	public PaymentItem(String itemId, String itemName, double unitPrice, int quantity, String imageUrl, String description) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.unitPrice = unitPrice;
		this.quantity = quantity;
		this.imageUrl = imageUrl;
		this.description = description;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public double getUnitPrice() {
		return unitPrice;
	}

	public int getQuantity() {
		return quantity;
	}
}
