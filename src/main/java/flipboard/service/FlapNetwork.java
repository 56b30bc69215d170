/*
 * Declares the Retrofit endpoints for the account-bound API: sign-in and SSO, social actions such
 * as comments, likes, follows, blocks, flags and notification tokens, favorites, magazines,
 * boards, profile, URL shortening and static files. Each method only describes a request, and
 * Retrofit builds the implementation. Every method except fetchStaticFile returns an RxJava
 * Observable, so nothing is sent until that Observable is subscribed. Most paths end in a {uid}
 * segment that no parameter of the method binds. Several methods share one endpoint and differ
 * only in what they send, such as the four flagItem reporters and the updateBoard variants.
 */
package flipboard.service;

import flipboard.create_magazine.CreateMagazineResponse;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ServerTopicPickerResponse;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Methods used to call the Flipboard API - see also {@link flipboard.service.FlapAnonymousNetwork}
 */
public interface FlapNetwork {
    /**
     * Fetches the comments of one item identified by oid; a null oid leaves the query parameter
     * out instead of sending an empty value.
     */
    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    /**
     * implicitShare is a String rather than a boolean, so passing null drops it from the URL
     * entirely.
     */
    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    /**
     * Takes the same parameters as likeItem, so toggling a like only means switching which of the
     * two methods is called.
     */
    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid, @Query("implicitShare") String implicitShare);

    /**
     * The path already carries states=user, so Retrofit appends revisions after it, giving for
     * example ?states=user&revisions=3; as a primitive int, revisions is always sent, 0 included.
     */
    @GET("v1/flipboard/userInfo/{uid}?states=user")
    Observable<UserInfo> userInfo(@Query("revisions") int revisions);

    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSsoToken(@Field("service") String service,
                                             @Field("access_token") String accessToken,
                                             @Field("api_server_url") String apiServerUrl);

    /**
     * Takes the same three form fields as connectWithSsoToken and differs only in the path it
     * posts to.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSsoToken(@Field("service") String service,
                                           @Field("access_token") String accessToken,
                                           @Field("api_server_url") String apiServerURL);

    /** Signs in to a Flipboard account with its username (or email) and password. */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String usernameOrEmail,
                               @Field("password") String password);

    /**
     * Email, name, password, image and from go in the form body while the token travels as the
     * SL-Token header; a null token means the header is not added at all.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connect(@Field("email") String email,
                                 @Field("realName") String realName,
                                 @Field("password") String password,
                                 @Field("image") String image,
                                 @Field("from") String from,
                                 @Header("SL-Token") String token);

    /**
     * Each element of userId becomes its own serviceUserid parameter, so a list of "a" and "b"
     * yields serviceUserid=a&serviceUserid=b, and an empty list adds none.
     */
    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> block(@Query("serviceUserid") List<String> userId, @Query("service") String service);

    /**
     * Has the same shape as block, so passing the identical list and service targets the same
     * users on the unblock path.
     */
    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblock(@Query("serviceUserid") List<String> userId, @Query("service") String service);

    /**
     * The parameter is named services but is a single String, sent as one service value.
     */
    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> blocks(@Query("service") String services);

    /**
     * Takes a list of ids like block, plus a username; a null username is left out of the query.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> follow(@Query("serviceUserid") List<String> userId, @Query("service") String service, @Query("username") String username);

    // follow in Flipboard network
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followFlipboard(@Query("serviceUserid") String userId, @Query("service") String flipboard);

    /**
     * Mirrors follow parameter for parameter and differs only in its path.
     */
    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollow(@Query("serviceUserid") List<String> userId, @Query("service") String service, @Query("username") String username);

    // share the page at url
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> compose(@Field("message") String message, @Field("service") String service, @Field("url") String url, @Field("sectionid") String sectionId, @Field("target") List<String> targets, @Field("link") List<MentionLink> links);

    // add a comment to share item with oid
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> comment(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links);

    // remove a comment
    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeComment(@Field("oid") String oid, @Field("target") String id);

    // register for notifications
    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotificationToken(@Query("registrationId") String token);

    // unregister for notifications
    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotificationToken(@Query("registrationId") String token);

    // Report item for violation
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid,
                                               @Query("section") String section,
                                               @Query("url") String url,
                                               @Query("type") String type);

    // Report comment for violation
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagComment(@Query("oid") String oid,
                                                  @Query("section") String section,
                                                  @Query("url") String url,
                                                  @Query("type") String type,
                                                  @Query("commentid") String commentid);

    // Report user for violation
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagUser(@Query("oid") String oid,
                                               @Query("section") String section,
                                               @Query("url") String url,
                                               @Query("type") String type);

    // Report magazine for violation
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagMagazine(@Query("section") String section,
                                               @Query("type") String type);

    // Gives a negative preference, or undoes one
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> negativePreferences(@Query("type") String type,
                                                     @Query("entity") String entity,
                                                     @Query("context") String context,
                                                     @Query("ts") long timestamp,
                                                     @Query("undo") boolean undo);

    // upload image
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> uploadImage(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody body);

    /**
     * The path fixes type=Avatar, and the body is sent as the given RequestBody with its own
     * content type, unlike the form-encoded calls.
     */
    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatarImage(@Body RequestBody avatar);


    /**
     * Form-encoded POST whose single service field is sent in the body, not the query.
     */
    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * Returns the raw ResponseBody, so the caller parses the reply itself and must read or close
     * it; categories=medium2 is fixed in the path and q and see_more are appended after it.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> sectionSearch(@Query("q") String query, @Query("see_more") String seeMore);

    // commentary for multiple items
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> commentary(@Query("oid") List<String> itemOids, @Query("global") boolean isGlobal);

    /**
     * The path fixes service=flipboard; passing a null pageKey leaves that parameter out of the
     * query.
     */
    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String userId, @Query("pageKey") String pageKey);

    // returns the list of favorites
    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getFavorites(@Query("version") int version);

    /**
     * Mixes locations: version goes in the URL query while sectionId, title and imageURL go in the
     * form body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addFavorite(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageURL);

    /**
     * The sections field takes an Iterable, so each section id is sent as a separate sections form
     * field within one request.
     */
    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeFavorites(@Query("version") int version, @Field("sections") Iterable<String> sectionId);

    /**
     * Both indexes are primitive ints and always sent, for example fromIndex=2&toIndex=0 in the
     * form body, with version in the query.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    // returns the list of all my magazines
    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getUserMagazines(@Query("ownerid") String owner);

    // returns the list of magazines I am a contributor for
    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String userid);

    // moveId and anchorId are magazine section ids
    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    // boards
    // list all boards for the user
    // no param is list all boards
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    // list boards specified
    // boardIds - String of boardIds separated by a comma
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds")String boardIds);

    /**
     * Takes no parameters, so the request is only the GET of this path.
     */
    @GET("v1/flipboard/recommendBoards/{uid}")
    Observable<RecommendedBoards> getRecommendedBoards();

    // delete a board for the specified board id
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoard(@Query("boardId") String boardId);

    // update board with title and description
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardTitleAndDescription(@Query("boardId") String boardId, @Query("title") String title,@Query("description") String description, @Query("version")  int version);

    // add a section to a board
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddSection(@Query("boardId") String boardId, @Query("addSection") String addsection, @Query("version")  int version);


    // delete a section from a board
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId, @Query("removeSection")  String removeSection, @Query("version")  int version);

    // add / remove sections to board
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardAddAndRemoveSections(@Query("boardId") String boardId, @Query("addSection") List<String> addsection, @Query("removeSection")  List<String> removeSection, @Query("version")  int version);

    /**
     * Shares the createBoard path with createBagBoard but uses GET and sends rootTopic instead of
     * description; each addSection element becomes a repeated query parameter.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection")List<String> addSection);

    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBagBoard(@Query("title") String title,@Query("description") String description, @Query("addSection") List<String> addSection);

    // All curator api
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Query("title") String title, @Query("description") String description, @Query("magazineVisibility") String visibility);

    // for a magazine target is the magazine section id
    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> magazineContributors(@Query("sectionid") String target);

    /**
     * Both target and inviteToken are query parameters, so the invite token appears in the request
     * URL.
     */
    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<FlapObjectResult> acceptInviteToContribute(@Query("target") String target, @Query("inviteToken") String inviteToken);

    // Use editMagazine for magazine updates.  All values are in order of the keys in the path:
    // magazineVisibility, title, description, magazineContributorsCanInviteOthers
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazine(@Query("target") String target, @Query("value") String visibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    // update profile
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfile(@Field("realName") String realName,
                                           @Field("image") String image,
                                           @Field("description") String description,
                                           @Field("username") String username,
                                           @Field("generateUsername") boolean generateUsername);


    /**
     * Posts to the same path as updateUserProfile but carries only privateProfile, so none of the
     * other profile fields are sent.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateUserProfilePrivacy(@Field("privateProfile") boolean privateProfile);

    /**
     * lengthenURL and shortenURL post the same single url form field and differ only in path and
     * response type.
     */
    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenURL(@Field("url") String url);

    /**
     * A null url omits the only field, leaving the form body empty.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenURL(@Field("url") String url);

    /**
     * Any of the four fields passed as null is omitted, so a request can carry sectionid alone.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionid, @Field("title") String title, @Field("imageUrl") String imageUrl, @Field("createAction") String createAction);

    /**
     * Sends one topicId query parameter, answered with a CustomizeBoardResponse.
     */
    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    /**
     * The result is typed FlapObjectResult<String>, so the payload of the reply is read as a
     * string.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    /**
     * Sends the candidate username as a query parameter and reads the outcome from
     * CheckUsernameResponse.
     */
    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsernameAvailability(@Query("username") String userName);

    /**
     * The token is sent as a query parameter, so it appears in the request URL.
     */
    @GET("v1/flipboard/authorizeToken/{uid}")
    Observable<FlapObjectResult> authorizeToken(@Query("token") String token);

    /**
     * Returns a Call rather than an Observable, so the caller must execute or enqueue it; fileName
     * fills the path with no {uid}, and a null conditional header is left out. An unchanged file
     * can be answered with HTTP 304, which Retrofit does not count as success, so body() is then
     * null.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> fetchStaticFile(@Path("fileName") String fileName,
                   @Header("If-None-Match") String IfNoneMatch,
                   @Header("If-Modified-Since") String IfModifiedSince,
                   @Query("lang") String lang,
                   @Query("locale") String locale);

    /**
     * picker and limit are primitives and always sent, for example topic=x&picker=true&limit=20;
     * only topic can be omitted by passing null.
     */
    @GET("v1/social/recommendedTopics/{uid}")
    Observable<ServerTopicPickerResponse> getRecommendedTopics(@Query("topic") String topic, @Query("picker") boolean isForTopicPicker, @Query("limit") int max);

    /**
     * Sends one section query parameter, answered with a ContentGuideResponse.
     */
    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String sectionId);

    /**
     * vote is a free String sent as a query parameter next to oid; a null vote is dropped.
     */
    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteComment(@Query("oid") String oid, @Query("vote") String vote);

    @GET("v1/social/{type}/{uid}")
    Observable<CommentaryResult> fullCommentary(@Path("type") String type,@Query("pageKey") String pageKey, @Query("oid") List<String> oid);
}
