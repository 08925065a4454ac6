package company.irbis.tsd;

/**
 * Строки документа (extras "kod" и "full"): тот же экран, что revizD.
 */
public class revizD_ves extends revizD {
}
