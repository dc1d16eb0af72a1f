package com.mivelin.model;

/**
 * One question of the help screen with its answer.
 */
public class Faq {
    public String question;
    public String answer;

    public Faq(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
