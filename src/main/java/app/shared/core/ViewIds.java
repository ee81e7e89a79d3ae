package app.shared.core;

import af.edu.milera.R;

public final class ViewIds {
    public static final int btnSubCourse = R.id.btnSubCourse;
    public static final int btnSubscribeCourse = R.id.btnSubscribeCourse;
    public static final int callWhatsApp = R.id.callWhatsApp;
    public static final int etCID = R.id.etCID;
    public static final int extendedFab = R.id.extendedFab;
    public static final int fab = R.id.fab;
    public static final int ivBackBtn = R.id.ivBackBtn;
    public static final int ivCloseDialog = R.id.ivCloseDialog;
    public static final int ivCourseImage = R.id.ivCourseImage;
    public static final int ivCourseOwner = R.id.ivCourseOwner;
    public static final int ivFollow = R.id.ivFollow;
    public static final int ivPlay = R.id.ivPlay;
    public static final int ivRspIcon = R.id.ivRspIcon;
    public static final int layoutCourseVideo = R.id.layoutCourseVideo;
    public static final int layoutRegisterInstitution = R.id.layoutRegisterInstitution;
    public static final int layoutSubPrivateCourses = R.id.layoutSubPrivateCourses;
    public static final int mbtnMore = R.id.mbtnMore;
    public static final int mtvConfirm = R.id.mtvConfirm;
    public static final int mtvNumFollowers = R.id.mtvNumFollowers;
    public static final int pagerLearning = R.id.pagerLearning;
    public static final int pbProgress = R.id.pbProgress;
    public static final int playerView = R.id.playerView;
    public static final int ratingClick = R.id.ratingClick;
    public static final int rbInstitutionRating = R.id.rbInstitutionRating;
    public static final int rootLayout = R.id.rootLayout;
    public static final int rvCourseOwners = R.id.rvCourseOwners;
    public static final int rvCourses = R.id.rvCourses;
    public static final int rvInstitutions = R.id.rvInstitutions;
    public static final int rvVideos = R.id.rvVideos;
    public static final int sgInstitutions = R.id.sgInstitutions;
    public static final int srlRefresh = R.id.srlRefresh;
    public static final int tabLearning = R.id.tabLearning;
    public static final int tfSearch = R.id.tfSearch;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_background = R.id.toolbar_background;
    public static final int tvCourseDesc = R.id.tvCourseDesc;
    public static final int tvCourseOwner = R.id.tvCourseOwner;
    public static final int tvFollowCourse = R.id.tvFollowCourse;
    public static final int tvInstitutionAddress = R.id.tvInstitutionAddress;
    public static final int tvInstitutionDescription = R.id.tvInstitutionDescription;
    public static final int tvInstitutionTitle = R.id.tvInstitutionTitle;
    public static final int tvIssues = R.id.tvIssues;
    public static final int tvNumLikes = R.id.tvNumLikes;
    public static final int tvRspText = R.id.tvRspText;
    public static final int tvTitle = R.id.tvTitle;

    private ViewIds() {
    }
}
