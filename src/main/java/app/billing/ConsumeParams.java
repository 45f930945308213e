package app.billing;

/**
 * Immutable parameters for a consume request, created only through the builder.
 */
public final class ConsumeParams {
  private String purchaseToken;

  /** Builder for a {@link ConsumeParams}. */
  public static final class ConsumeParamsBuilder {
    private String purchaseToken;

    /**
     * Sets the purchase token of the purchase to consume.
     *
     * @param purchaseToken token of the purchase.
     * @return this builder.
     */
    public ConsumeParamsBuilder setPurchaseToken(String purchaseToken) {
      this.purchaseToken = purchaseToken;
      return this;
    }

    /** Creates a {@link ConsumeParams} object with the purchase token to consume. */
    public ConsumeParams build() {
      // A consume request must carry a token; build fails fast instead of producing an unusable
      // object. An empty string is still accepted.
      if (purchaseToken == null) {
        throw new IllegalArgumentException("Purchase token must be set");
      }

      ConsumeParams consumeParams = new ConsumeParams();
      consumeParams.setPurchaseToken(purchaseToken);
      return consumeParams;
    }

    /**
     * Private so that newBuilder is the only way to obtain a builder.
     */
    private ConsumeParamsBuilder() {}
  }

  /** Returns a builder instance. */
  public static ConsumeParamsBuilder newBuilder() {
    return new ConsumeParamsBuilder();
  }

  /**
   * Sets the purchase token of the purchase to consume.
   *
   * @param purchaseToken token of the purchase.
   */
  private void setPurchaseToken(String purchaseToken) {
    // Private so the token can only be set once through the builder.
    this.purchaseToken = purchaseToken;
  }

  private ConsumeParams() {}

  public String getPurchaseToken() {
    return purchaseToken;
  }
}
