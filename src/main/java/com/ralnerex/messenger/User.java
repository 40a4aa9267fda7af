/*
 * Holds one login's credentials and profile fields, with change-reporting setters. User name and
 * password must be non-null. The personal-message text is filtered so that, after the first
 * update, incoming text can only keep or clear the current message unless the caller forces it.
 */
package com.ralnerex.messenger;

import unnamed.ContactRow;

public final class User
{
private final String user;
private String password;
private boolean remember;
private boolean silentLogin;
private String email;
private String lastStatus;
private char gender;
private int birthDay;
private int birthMonth;
private int birthYear;
private PresenceStatus presence;
private String pmText;
private boolean newsletter;
private boolean firstPmUpdate;
private volatile boolean pmEnabled;
private volatile boolean sessionFlag;
/**
 * Single listener slot; removeListener clears it only for the same instance.
 */
private ContactRow listener;

public User(final String s, final String password) {
super();
this.remember = true;
this.presence = PresenceStatus.ONLINE;
this.pmText = null;
this.firstPmUpdate = true;
this.pmEnabled = false;
this.sessionFlag = false;
this.listener = null;
if (s == null || password == null) {
throw new NullPointerException("user or password null");
}
this.user = s;
this.password = password;
}

public final String getUser() {
return this.user;
}

public final void removeListener(final ContactRow contactRow) {
if (this.listener == contactRow) {
this.listener = null;
}
}

public final void setListener(final ContactRow listener) {
if (this.listener != listener) {
this.listener = listener;
}
}

public final boolean hasPmText() {
return this.pmText != null;
}

/**
 * Returns true only when the password actually changes; null is rejected.
 */
public final synchronized boolean setPassword(final String s) {
if (s == null) {
throw new NullPointerException("password null");
}
if (!s.equals(this.password)) {
this.password = s;
return true;
}
return false;
}

public final synchronized String getPassword() {
return this.password;
}

/**
 * A null address is stored but reported as no change.
 */
public final synchronized boolean setEmail(final String email) {
if (email == null || email.equals(this.email)) {
this.email = email;
return false;
}
this.email = email;
return true;
}

public final synchronized String getEmail() {
return this.email;
}

public final synchronized void setLastStatus(final String lastStatus) {
this.lastStatus = lastStatus;
}

public final synchronized String getLastStatus() {
return this.lastStatus;
}

public final synchronized char getGender() {
return this.gender;
}

/**
 * Input is upper-cased, so 'm' is stored as 'M'; any other letter throws.
 */
public final synchronized void setGender(final char c) {
final char upperCase = Character.toUpperCase(c);
if (upperCase == 'M' || upperCase == 'F') {
this.gender = upperCase;
return;
}
throw new IllegalArgumentException("Gender must be M of F");
}

public final synchronized void setBirthDay(final int birthDay) {
this.birthDay = birthDay;
}

public final synchronized void setBirthMonth(final int birthMonth) {
this.birthMonth = birthMonth;
}

public final synchronized void setBirthYear(final int birthYear) {
this.birthYear = birthYear;
}

public final synchronized boolean isNewsletter() {
return this.newsletter;
}

public final synchronized boolean setNewsletter(final boolean newsletter) {
if (newsletter != this.newsletter) {
this.newsletter = newsletter;
return true;
}
return false;
}

/**
 * Fields are joined without padding, for example 5, 3 and 1990 give "5-3-1990"; unset fields give
 * "0-0-0".
 */
public final synchronized String getBirthdayText() {
return new StringBuffer().append(this.birthDay).append("-")
.append(this.birthMonth).append("-")
.append(this.birthYear).toString();
}

public final synchronized boolean isSilentLogin() {
return this.silentLogin;
}

public final synchronized void setSilentLogin(final boolean silentLogin) {
this.silentLogin = silentLogin;
}

public final boolean isRemember() {
return this.remember;
}

public final void setRemember(final boolean remember) {
this.remember = remember;
}

public final PresenceStatus getPresence() {
return this.presence;
}

public final void setPresence(final PresenceStatus presence) {
this.presence = presence;
}

public final boolean isPmEnabled() {
return this.pmEnabled;
}

public final void setPmEnabled(final boolean pmEnabled) {
this.pmEnabled = pmEnabled;
}

/**
 * With no message set, b picks the placeholder text or an empty string.
 */
public final String getPmText(final boolean b) {
return (this.pmText != null) ? this.pmText : (b ? LayoutManager.getInstance().getText("%TXT_CLICKHERE_PM%") : "");
}

public final void setPmText(String text, final boolean b) {
// Empty text and the placeholder both count as no message.
if (text != null && (text.length() == 0 || text.equals(LayoutManager.getInstance().getText("%TXT_CLICKHERE_PM%")))) {
text = null;
}
// The first update, a forced update (b true) or a clear is taken as given.
if (this.firstPmUpdate || b || text == null) {
this.pmText = text;
}
else {
final String pmText = this.pmText;
// Otherwise the current text is kept only if the new text ends with it; current "hi" with incoming
// "say hi" stays "hi", while incoming "bye" clears it.
if (pmText == null || !text.endsWith(pmText)) {
this.pmText = null;
}
}
this.firstPmUpdate = false;
}

/**
 * Reports the flag stored by setFlagF.
 */
public final boolean isFacebookUser() {
return this.sessionFlag;
}

public final void setFlagF(final boolean sessionFlag) {
this.sessionFlag = sessionFlag;
}
}
