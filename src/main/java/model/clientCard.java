/*
 * Holds one client linked to a card number. The constructor sets every field and the class offers
 * getters only.
 */
package model;

/**
 * Client registered to a card (comanda), as synced from the server's "clienteComanda" list.
 */
public class clientCard {

    /**
     * The fields are package-private, so other classes in model can read or set them directly,
     * past the getters.
     */
    int card;
    int client;
    String clientName;
    String clientDocument;
    String clientEmail;
    String clientGender;
    String clientTel;

    /**
     * No checks are made: nulls and empty strings are stored as given.
     */
    public clientCard(int card, int client, String clientName, String clientDocument, String clientEmail, String clientGender, String clientTel) {
        this.card = card;
        this.client = client;
        this.clientName = clientName;
        this.clientDocument = clientDocument;
        this.clientEmail = clientEmail;
        this.clientGender = clientGender;
        this.clientTel = clientTel;
    }

    public int getCard() {
        return card;
    }

    public int getClient() {
        return client;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientDocument() {
        return clientDocument;
    }

    public String getClientEmail() {
        return clientEmail;
    }

    public String getClientGender() {
        return clientGender;
    }

    public String getClientTel() {
        return clientTel;
    }
}
