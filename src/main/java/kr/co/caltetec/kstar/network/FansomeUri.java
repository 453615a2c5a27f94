/*
 * Builds the server paths used by the network requests, mostly relative strings starting with
 * /api, the form that CustomRequest passes through AppConfig.buildAPIUrl. IDs are joined in by
 * plain string concatenation, so a null ID becomes the text "null" unless sanitizeUserId is
 * applied. getFaqFullUrl returns an absolute address on the blog host instead, and
 * getWebPhotoDetail returns a path without the /api prefix.
 */
package kr.co.caltetec.kstar.network;

import android.net.Uri;

import kr.co.caltetec.kstar.AppConfig;

public class FansomeUri {
    /**
     * A null user ID maps to "0", so getUserProfile(null) gives /api/user/0. Any other value
     * passes through unchanged.
     */
    protected static String sanitizeUserId(String userId) {
        if (userId == null) {
            return "0";
        }
        return userId;
    }

    public static String getCommentsListOfPhoto(String photoId) {
        return "/api/article/" + photoId + "/comment/list";
    }

    public static String getPostCommentToPhoto(String photoId) {
        return "/api/article/" + photoId + "/comment";
    }

    public static String getUserProfile(String userId) {
        return "/api/user/" + sanitizeUserId(userId);
    }

    public static String getCheckUsername(String username) {
        // Only this method builds its path with Uri.Builder, whose path() keeps slashes and
        // percent-encodes other characters as needed, so "a b" yields
        // /api/username/a%20b/availability. The other methods insert IDs unencoded.
        Uri.Builder b = new Uri.Builder();
        b.path("/api/username/" + username + "/availability");
        return b.toString();
    }

    public static String getCelebList() {
        return "/api/celebs";
    }

    public static String getPostMultiCelebFollow() {
        return "/api/celebs/follower";
    }

    public static String getUserTimeline() {
        return "/api/user/photos/timeline";
    }

    public static String getPhotosOfCeleb(String id) {
        return "/api/celeb/" + id + "/photos";
    }

    public static String getOfficialPhotosOfCeleb(String id) {
        return "/api/celeb/" + id + "/photos/official";
    }

    public static String getFollowingCelebList(String userId) {
        return "/api/user/" + sanitizeUserId(userId) + "/celebs";
    }

    public static String getPostFollowCeleb(String celebId) {
        return "/api/celeb/" + celebId + "/follower";
    }

    public static String getLogin() {
        return "/api/login";
    }

    /**
     * Same path as getUserWithdrawal.
     */
    public static String getSignup() {
        return "/api/user";
    }

    public static String getLikePhoto(String photoId) {
        return "/api/article/" + photoId + "/like";
    }

    public static String getUserLikedPhotos(String userId) {
        return "/api/user/" + FansomeUri.sanitizeUserId(userId) + "/photos/like";
    }

    public static String getUserUploadedPhotos(String userId) {
        return "/api/user/" + FansomeUri.sanitizeUserId(userId) + "/photos/upload";
    }

    public static String getUpdateProfile() {
        return "/api/user/profile";
    }

    public static String getCelebFollowerRanking(String celebId) {
        return "/api/celeb/" + celebId + "/follower/ranking";
    }

    /**
     * Same path as getPhotoDetail.
     */
    public static String getPhotoDelete(String photoId) {
        return "/api/article/" + photoId;
    }

    public static String getCelebRanking(String categoryId) {
        return "/api/ranking/celeb/" + categoryId;
    }

    public static String getPostPhoto(String celebId) {
        return "/api/celeb/" + celebId + "/photo";
    }

    /**
     * Returns the same path as getLogin and getWeiboAuth.
     */
    public static String getFacebookAuth() {
        return "/api/login";
    }

    public static String getWeiboAuth() {
        return "/api/login";
    }

    public static String getPhotoDetail(String photoId) {
        return "/api/article/" + photoId;
    }

    public static String updateFacebookToken() {
        return "/api/user/facebook";
    }

    public static String getPostAddStar() {
        return "/api/req/celeb";
    }

    public static String getDeleteComment(String commentId) {
        return "/api/comment/" + commentId;
    }

    public static String getLatestLegalData() {
        return "/api/legal/eula";
    }

    public static String getAgreeLegal() {
        return "/api/legal/eula/agreement";
    }

    public static String getUserWithdrawal() {
        return "/api/user";
    }

    /**
     * Already absolute, because it is built on AppConfig.BLOG_SERVER_HOST rather than returned as
     * a relative /api path.
     */
    public static String getFaqFullUrl() {
        return AppConfig.BLOG_SERVER_HOST + "/pages/embedfaqs";
    }

    /**
     * Has no /api prefix, unlike the other article paths.
     */
    public static String getWebPhotoDetail(String photoId) {
        return "/article/" + photoId;
    }

    public static String getListCategories() {
        return "/api/categories";
    }

    public static String getNews() {
        return "/api/news";
    }

    public static String getNewsMarkAsRead(String newsId) {
        return "/api/news/" + newsId + "/read";
    }

    /**
     * Returns the API path to register a new device or to update an existing one.
     * @param storedDeviceId - If null, the path registers a new device; otherwise it addresses the stored device.
     */
    public static String getDeviceRegistrationOrUpdate(String storedDeviceId) {
        // For example, "7" gives /api/device/7.
        return (storedDeviceId == null) ? "/api/device" : "/api/device/" + storedDeviceId;
    }

    public static String getLogout() {
        return "/api/logout";
    }

    public static String getCelebDetail(String celebId) {
        return "/api/celeb/" + celebId;
    }

    public static String getFollowersOfCeleb(String celebId) {
        // Ends in the plural "followers", whereas getPostFollowCeleb ends in the singular
        // "follower" for the same celeb.
        return "/api/celeb/" + celebId + "/followers";
    }

    public static String getStatReport() {
        return "/api/stat";
    }
}
