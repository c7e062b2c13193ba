/*
 * Carries the outcome of an operation as either a success holding a payload or a failure holding
 * an error message, with Gson mapping the three fields to the JSON keys "successful", "data" and
 * "error". The success and failure factories each set exactly one of data and error, along with
 * the matching flag; a separate static integer holds an init state.
 */
package app.linkage;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApiResult<T> {
    @SerializedName("successful")
    private final boolean successful;
    @SerializedName("data")
    @Nullable
    private final T data;
    @SerializedName("error")
    @Nullable
    private final String error;
    private static int initState;

    /**
     * Returns 40 while the static state is still 0, and 0 once it has been set to anything else.
     */
    public static int initCheck() {
        int n = ApiResult.getInitState();
        try {
            if (n == 0) {
                return 40;
            }
            return 0;
        }
        catch (GameException gameException) {
            throw ApiResult.passThrough(gameException);
        }
    }

    @Nullable
    public T getData() {
        return this.data;
    }

    /**
     * Package-private, so code outside the package builds instances through success or failure.
     */
    ApiResult(@Nullable T data, @Nullable String error, boolean successful) {
        this.data = data;
        this.error = error;
        this.successful = successful;
    }

    public static <T> ApiResult<T> failure(@Nullable String string) {
        return new ApiResult<>(null, string, false);
    }

    public boolean isSuccessful() {
        return this.successful;
    }

    public static int getInitState() {
        return initState;
    }

    private static GameException passThrough(GameException gameException) {
        return gameException;
    }

    @Nullable
    public String getError() {
        return this.error;
    }

    public static <T> ApiResult<T> success(@NotNull T t) {
        return new ApiResult<>(t, null, true);
    }

    public static void setInitState(int n) {
        initState = n;
    }

    static {
        if (ApiResult.initCheck() == 0) {
            ApiResult.setInitState(106);
        }
    }
}
