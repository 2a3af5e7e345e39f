/*
 * Holds one reply about the day's station question: a station part and a question part, each with
 * its own null flag, plus the reply's message and canAnswer. A caller checks isStationNull or
 * isQuestionNull before reading that part's fields. The options list begins empty and is replaced
 * as a whole by setOptions, never merged.
 */
package com.miribex.station.bean;

import java.util.ArrayList;

/**
 * The day's question of the user's station with that station, from GET /question/get and
 * POST /question/ignore (InterlocutionHttpUtils.parseQuestionList), plus the reply's status and
 * error. stationNull and questionNull tell that the reply held no station or no question.
 */
public class InterlocutionQuestion {
    
    /**
     * Stays -1 until a reply sets it; 0 means the last reply succeeded.
     */
    private int status = -1;
    /**
     * Stays null until a failed reply sets it; read it only when getStatus is not 0.
     */
    private String errorMessage = null;
    
    /* station */
    private int id;
    private int distance;
    private String name;
    private String namePinyin;
    private int online;
    private String cover;
    /**
     * Read this before the station fields: when true, they carry nothing from the reply.
     */
    private boolean stationNull;
    
    /* question */
    private int questionId;
    /** 1 a text answer, 2 a choice of words, 3 a choice of pictures. */
    private int type;
    /**
     * Whether the question must be answered, as the server reports it.
     */
    private boolean mandatory;
    private String question;
    private int participants;
    private ArrayList<InterlocutionQuestionOptions> options = new ArrayList<InterlocutionQuestionOptions>();
    /**
     * Read this before the question fields, including options: when true, they carry nothing from
     * the reply.
     */
    private boolean questionNull;
    
    /**
     * The reply's text and the answer permission are stored as received; nothing here derives
     * canAnswer from the other fields.
     */
    private String message;
    private boolean canAnswer;
    
    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setDistance(int distance) {
        this.distance = distance;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getNamePinyin() {
        return namePinyin;
    }
    
    public void setNamePinyin(String namePinyin) {
        this.namePinyin = namePinyin;
    }
    
    public int getOnline() {
        return online;
    }
    
    public void setOnline(int online) {
        this.online = online;
    }
    
    public String getCover() {
        return cover;
    }
    
    public void setCover(String cover) {
        this.cover = cover;
    }
    
    public boolean isStationNull() {
        return stationNull;
    }
    
    public void setStationNull(boolean stationNull) {
        this.stationNull = stationNull;
    }
    
    public int getQuestionId() {
        return questionId;
    }
    
    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
    
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
        this.type = type;
    }
    
    public boolean isMandatory() {
        return mandatory;
    }
    
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    
    public String getQuestion() {
        return question;
    }
    
    public void setQuestion(String question) {
        this.question = question;
    }
    
    public void setParticipants(int participants) {
        this.participants = participants;
    }
    
    /**
     * The choices of the question; empty until a reply with "options" arrives, then the list of
     * the latest such reply.
     */
    public ArrayList<InterlocutionQuestionOptions> getOptions() {
        // Returns the live list, so changes made through it, such as checking a choice, alter this
        // question until setOptions replaces it.
        return options;
    }
    
    public void setOptions(ArrayList<InterlocutionQuestionOptions> options) {
        // Replaces the list instance: a list obtained from getOptions before this call still holds
        // the old choices.
        this.options = options;
    }
    
    public boolean isQuestionNull() {
        return questionNull;
    }
    
    public void setQuestionNull(boolean questionNull) {
        this.questionNull = questionNull;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public boolean isCanAnswer() {
        return canAnswer;
    }
    
    public void setCanAnswer(boolean canAnswer) {
        this.canAnswer = canAnswer;
    }
    
}
