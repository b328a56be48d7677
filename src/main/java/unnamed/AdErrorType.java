/*
 * Maps each ad error category one-to-one onto the adapter error code of the same name in
 * MediationMessages, which callers read through a package-private getter.
 */
package unnamed;

public enum AdErrorType {
  ADAPTER_NOT_FOUND(MediationMessages.AdapterErrorCode.ADAPTER_NOT_FOUND),
  NO_FILL(MediationMessages.AdapterErrorCode.NO_FILL),
  ERROR(MediationMessages.AdapterErrorCode.ERROR),
  TIMEOUT(MediationMessages.AdapterErrorCode.TIMEOUT);

  private final MediationMessages.AdapterErrorCode adapterError;

  AdErrorType(MediationMessages.AdapterErrorCode adapterError) {
    this.adapterError = adapterError;
  }

  final MediationMessages.AdapterErrorCode getAdapterError() {
    return this.adapterError;
  }
}
