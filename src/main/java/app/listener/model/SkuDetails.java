package app.listener.model;

/** Store details of one product; the app only collects them. */
public class SkuDetails {
}
