package company.irbis.tsd;

/**
 * Строки документа (extras "kod" и "full"): тот же экран, что revizD.
 */
public class peremD extends revizD {
}
