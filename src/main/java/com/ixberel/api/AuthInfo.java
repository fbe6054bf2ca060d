/*
 * Holds the sign-in method chosen for one account, plus any email, password and nickname that the
 * method needs. The type is stored as the name of a Pati.AUTHTYPE constant and turned back into
 * the enum by getAuthType. Each set* method overwrites only the type (and, for setPati, the
 * credentials) and returns this, so calls can be chained.
 */
package com.ixberel.api;

public class AuthInfo {
    private String _authType;
    private String _email;
    private String _nick;
    private String _password;
    private int    _uid;
    private long   _fbUid;
    private long   _kakaoUid;

    public AuthInfo() { }

    protected AuthInfo(Pati.AUTHTYPE authType) {
        _authType = authType.name();
    }

    /**
     * Enum.valueOf throws NullPointerException when no type was ever set, as after the no-argument
     * constructor.
     */
    public Pati.AUTHTYPE getAuthType() {
        return Pati.AUTHTYPE.valueOf(_authType);
    }

    protected void setUid(int uid) { _uid = uid ; }

    protected long getUid() { return _uid; }

    /**
     * Only the type changes here, so any email and password from an earlier setPati stay held. The
     * same holds for setKakao and setFacebook.
     */
    public AuthInfo setGuest() {
        _authType = Pati.AUTHTYPE.GUEST.name();
        return this;
    }

    public AuthInfo setPati(String email, String password) {
        return setPati(email, password, null);
    }

    /**
     * A null nick is what the two-argument overload passes when no nickname is given.
     */
    public AuthInfo setPati(String email, String password, String nick) {
        _authType = Pati.AUTHTYPE.PATIFRIENDS.name();
        _email = email;
        _password = password;
        _nick = nick;
        return this;
    }

    public AuthInfo setKakao() {
        _authType = Pati.AUTHTYPE.KAKAO.name();
        return this;
    }

    public AuthInfo setFacebook() {
        _authType = Pati.AUTHTYPE.FACEBOOK.name();
        return this;
    }

    protected String getPatiEmail() { return _email; }

    protected String getPatiPassword() { return _password; }

    public String getPatiNick() { return _nick; }

    public long getKakaoUid() {
        return _kakaoUid;
    }

    protected long getFacebookUid() {
        return _fbUid;
    }
}
