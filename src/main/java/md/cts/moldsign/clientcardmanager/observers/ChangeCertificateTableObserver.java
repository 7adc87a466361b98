package md.cts.moldsign.clientcardmanager.observers;

/**
 * Told when the certificates on a card have changed, so a table can reload them.
 */
public interface ChangeCertificateTableObserver {

    /**
     * Called through notifyChangeTableObservers once the certificates have changed.
     */
    void onTableDataChange();
}
