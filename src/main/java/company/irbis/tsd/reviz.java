package company.irbis.tsd;

/**
 * Ввод строк документа, открытого из списка (extra "koddok"): тот же экран, что perem.
 */
public class reviz extends perem {
}
