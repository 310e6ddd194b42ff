/*
 * Drives CMRequestManager, TopicPoster and UserManager against StubServer and records each
 * callback's outcome as a string in answers, so one assertion on answers.toString() checks both
 * the results and their order. Answers arrive off the test thread, so each step waits on the
 * list's size before it asserts or makes a call that depends on the previous answer. Events on the
 * default EventBus are gathered by an Events collector that a test registers when it needs one.
 * StubServer calls set the server state a case needs: expiring tokens, reading a verification
 * code, marking billing paid.
 */
package com.obletec.cmlearning.core;

import com.google.gson.reflect.TypeToken;
import com.obletec.cmlearning.AppTestCase;
import com.obletec.cmlearning.bean.ContentInfo;
import com.obletec.cmlearning.bean.OrderInfo;
import com.obletec.cmlearning.bean.Result;
import com.obletec.cmlearning.bean.Topic;
import com.obletec.cmlearning.bean.UrlInfo;
import com.obletec.cmlearning.bean.User;
import com.obletec.cmlearning.db.CMSqliteManager;
import com.obletec.cmlearning.event.PostTopicEvent;
import com.obletec.cmlearning.event.TopicCommentEvent;
import com.obletec.cmlearning.event.TopicDeleteEvent;
import com.obletec.cmlearning.request.CMCallback;
import com.obletec.cmlearning.request.CMRequestManager;
import com.obletec.cmlearning.request.TopicPoster;
import com.obletec.cmlearning.request.UserManager;
import com.obletec.cmlearning.util.GsonUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 3: the stub servers' contract as CMRequestManager's calls and callbacks use it.
 */
public class ServerContractTest extends AppTestCase {
    /** What the callbacks delivered, in order, as "ok ..." or "error CODE" */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    @Test
    public void loginGivesATokenThatIdentifiesTheUser() throws Exception {
        loginAs("13800000001", "123456");
        assertEquals("学习达人", UserManager.getInstance().getUser().getNickname());

        CMRequestManager.updateUser("新名字", "1", common());
        // Waiting for the update's answer first keeps the following getUser from running ahead of
        // it.
        waitFor(() -> answers.size() == 1);
        // The raw Result<User> JSON is parsed in userCallback, so the recorded nickname shows the
        // update took effect.
        CMRequestManager.getUser("1", userCallback());
        waitFor(() -> answers.size() == 2);
        // Only its owner is shown the phone number
        assertEquals("[ok, ok 新名字 13800000001]", answers.toString());
    }

    @Test
    public void staleTokenLogsInAgainAndReplaysTheCallOnce() throws Exception {
        loginAs("13800000001", "123456");
        String oldToken = UserManager.getInstance().getTokenId();
        // Tokens issued so far stop verifying, so the next call first gets a verify-fail answer.
        StubServer.expireTokens();

        CMRequestManager.updateUser("重登之后", "0", common());
        waitFor(() -> answers.size() >= 1);
        // After the first answer, the pause gives any second delivery time to arrive, so a single
        // "ok" shows the call reached its callback once.
        Thread.sleep(300);
        waitFor(() -> true);
        // The verify-fail answer itself must not reach the callback
        assertEquals("[ok]", answers.toString());
        assertNotEquals(oldToken, UserManager.getInstance().getTokenId());
        // getUser now returns the name set by the call that was replayed after logging in again.
        CMRequestManager.getUser("1", userCallback());
        waitFor(() -> answers.size() == 2);
        assertEquals("ok 重登之后 13800000001", answers.get(1));
    }

    @Test
    public void postedTopicLeadsTheListAndCursorPagesSkipNothing() throws Exception {
        loginAs("13800000002", "abc123");
        Events events = register();
        Topic fake = new Topic();
        // A negative, clock-based id marks the topic as not yet sent.
        fake.setId(-System.currentTimeMillis());
        fake.setCircleId(3);
        fake.setContent("今天打卡");
        fake.setOwner(UserManager.getInstance().getUser());
        new TopicPoster(fake).post();
        // The event's topic carries the id the server gave the topic, which is compared with the
        // list below.
        waitFor(() -> events.got.size() == 1);
        PostTopicEvent posted = (PostTopicEvent) events.got.get(0);
        assertEquals("今天打卡", posted.getTopic().getContent());
        // the row is deleted on okhttp's thread after the event
        waitFor(() -> CMSqliteManager.getInstance().getFakeTopic(3).size() == 0);

        List<Topic> all = new ArrayList<>();
        List<Boolean> lastPages = new ArrayList<>();
        // The first page is fetched without a cursor; the second passes the last topic's item
        // cursor so the server continues after it.
        CMRequestManager.getGroupTopicList(3, topicPage(all, lastPages));
        waitFor(() -> lastPages.size() == 1);
        CMRequestManager.getGroupTopicList(3, all.get(all.size() - 1).getItemCursor(), topicPage(all, lastPages));
        waitFor(() -> lastPages.size() == 2);
        assertEquals("[false, true]", lastPages.toString());
        // 24 topics over two pages with 24 distinct ids: no topic is repeated across the page
        // boundary, and the first page is not marked last.
        assertEquals(24, all.size());
        HashSet<Long> ids = new HashSet<>();
        for (Topic topic : all) {
            ids.add(topic.getId());
        }
        assertEquals(24, ids.size());
        // The topic just posted leads the list and is deletable by its author.
        assertEquals(posted.getTopic().getId(), all.get(0).getId());
        assertTrue(all.get(0).isCanDelete());

        // A group the user has not joined refuses the topic: it is dropped, not kept unsent
        loginAs("13800000001", "123456");
        Topic outside = new Topic();
        outside.setId(-System.currentTimeMillis() - 1);
        outside.setCircleId(3);
        outside.setContent("不是成员");
        new TopicPoster(outside).post();
        waitFor(() -> events.got.size() == 2);
        // The refusal arrives as a TopicDeleteEvent, the second event the same collector has
        // received in this test.
        assertTrue(events.got.get(1) instanceof TopicDeleteEvent);
        assertEquals(0, CMSqliteManager.getInstance().getFakeTopic(3).size());
    }

    @Test
    public void refusedTopicCommentPostsNoCommentEvent() throws Exception {
        loginAs("13800000001", "123456");
        Events events = register();
        // The body is whitespace only. Calling super keeps CommentTopicCallback's own handling in
        // play, and "answered" marks that the response has arrived.
        CMRequestManager.commentTopic(101, "{\"content\":\" \"}", new CMRequestManager.CommentTopicCallback() {
            @Override
            public void onResponse(String strResult) {
                super.onResponse(strResult);
                answers.add("answered");
            }
        });
        waitFor(() -> answers.size() == 1);
        // No TopicCommentEvent or other event reached the bus for the refused comment.
        assertEquals(0, events.got.size());
    }

    @Test
    public void readRecordsSecondPageRepeatsNoneOfTheFirst() throws Exception {
        loginAs("13800000001", "123456");
        for (int page = 1; page <= 2; page++) {
            CMRequestManager.getMyLesson(page, new CMRequestManager.MyLessonCallback() {
                @Override
                public void onResult(List<ContentInfo> myLessons) {
                    answers.add(myLessons.size() + " lessons");
                }

                @Override
                public void onResultError(Result.ResultInfo resultInfo) {
                    answers.add("error " + resultInfo.getResultCode());
                }
            });
            // An effectively final copy of page for the lambda; waiting for each page keeps
            // answers in page order.
            int answered = page;
            waitFor(() -> answers.size() == answered);
        }
        // Two records on page 1 and none on page 2.
        assertEquals("[2 lessons, 0 lessons]", answers.toString());
    }

    @Test
    public void purchaseIsRefusedUntilBillingSaysPaid() throws Exception {
        loginAs("13800000001", "123456");
        List<Object> order = new CopyOnWriteArrayList<>();
        CMRequestManager.submitOrder("3001", "300102", new CMRequestManager.SubmitOrderCallback() {
            @Override
            public void onResult(String subscribeTokenId, OrderInfo orderInfo) {
                // order[0] holds the subscribe token id and order[1] the OrderInfo, both used by
                // the purchase calls below.
                order.add(subscribeTokenId);
                order.add(orderInfo);
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                order.add(resultInfo.getResultCode());
            }
        });
        // Its common callback adds the leading "ok" in the final list, and StubServer.verifyCode
        // reads back the code it issued.
        CMRequestManager.getPayVerifyCode("13800000001", common());
        waitFor(() -> order.size() == 2 && answers.size() == 1);
        String orderNo = ((OrderInfo) order.get(1)).getOrderNo();
        String code = StubServer.verifyCode("13800000001");

        // While billing is unpaid the purchase is expected to fail with 40002 and the video with
        // 30002; after setBillingPaid(true) both succeed and the video answer names chapter
        // 300102.
        CMRequestManager.purchase(orderNo, "13800000001", (String) order.get(0), code, payCallback());
        waitFor(() -> answers.size() == 2);
        CMRequestManager.getVideo("3001", "300102", videoCallback());
        waitFor(() -> answers.size() == 3);
        StubServer.setBillingPaid(true);
        CMRequestManager.purchase(orderNo, "13800000001", (String) order.get(0), code, payCallback());
        waitFor(() -> answers.size() == 4);
        CMRequestManager.getVideo("3001", "300102", videoCallback());
        waitFor(() -> answers.size() == 5);
        assertEquals("[ok, error 40002, error 30002, ok, ok 300102]", answers.toString());
    }

    /**
     * Records "ok" on success or "error" with the result code, matching the form the assertions
     * compare.
     */
    private CMRequestManager.CMCommonCallback common() {
        return new CMRequestManager.CMCommonCallback() {
            @Override
            public void onResult() {
                answers.add("ok");
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                answers.add("error " + resultInfo.getResultCode());
            }
        };
    }

    private CMCallback userCallback() {
        return new CMCallback() {
            @Override
            public void onResponse(String res) {
                // The TypeToken keeps Result's type parameter for Gson, so getResult() comes back
                // as a User.
                Result<User> result = GsonUtil.fromJson(res, new TypeToken<Result<User>>() {}.getType());
                answers.add("ok " + result.getResult().getNickname() + " " + result.getResult().getMsisdn());
            }
        };
    }

    /** As PayActivity reads the purchase answer: a bare ResultInfo */
    private CMCallback payCallback() {
        return new CMCallback() {
            @Override
            public void onResponse(String res) {
                Result.ResultInfo info = GsonUtil.fromJson(res, new TypeToken<Result.ResultInfo>() {}.getType());
                answers.add(info.isResultOK() ? "ok" : "error " + info.getResultCode());
            }
        };
    }

    private CMRequestManager.VideoCallback videoCallback() {
        return new CMRequestManager.VideoCallback() {
            @Override
            public void onResult(UrlInfo urlInfo) {
                answers.add("ok " + urlInfo.getChapterId());
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                answers.add("error " + resultInfo.getResultCode());
            }
        };
    }

    /**
     * An error adds null to lastPages, so a waitFor on its size still ends and the assertion on
     * "[false, true]" then fails.
     */
    private static CMRequestManager.GroupTopicListCallback topicPage(List<Topic> all, List<Boolean> lastPages) {
        return new CMRequestManager.GroupTopicListCallback() {
            @Override
            public void onResult(List<Topic> topics, boolean isLastPage) {
                all.addAll(topics);
                lastPages.add(isLastPage);
            }

            @Override
            public void onResultError(Result.ResultInfo resultInfo) {
                lastPages.add(null);
            }
        };
    }

    private static Events register() {
        // Each call registers a fresh collector on the default bus, so its list starts empty.
        Events events = new Events();
        EventBus.getDefault().register(events);
        return events;
    }

    /** Collects what TopicPoster posts when the server has answered */
    public static class Events {
        /**
         * A CopyOnWriteArrayList, because events may be added from another thread while the test
         * thread reads the list.
         */
        public final List<Object> got = new CopyOnWriteArrayList<>();

        /**
         * greenrobot EventBus finds these handlers by the onEvent name and the parameter type.
         */
        public void onEvent(PostTopicEvent event) {
            got.add(event);
        }

        public void onEvent(TopicDeleteEvent event) {
            got.add(event);
        }

        public void onEvent(TopicCommentEvent event) {
            got.add(event);
        }
    }
}
