package kd.occ.ocbase.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.console.Console;
import kd.bos.stub.Store;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.status.SaleOrderStatus;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;

public class CommonRulesTest {

    private static void load(String data) {
        Store.clear();
        Console.loadData(data);
    }

    @Test
    public void authorizedChannelsAreTheUsersEnabledPartnerChannels() {
        load("{\"ocdbd_channel\": [{\"id\": 5}, {\"id\": 6}, {\"id\": 7}],"
            + "\"ocdbd_bizpartneruser\": [{\"id\": 1, \"user\": 10, \"orderchannelid\": 5, \"enable\": \"1\"},"
            + " {\"id\": 2, \"user\": 10, \"orderchannelid\": 6, \"enable\": \"0\"},"
            + " {\"id\": 3, \"user\": 11, \"orderchannelid\": 7, \"enable\": \"1\"}]}");
        RequestContext.get().setCurrUserId(10L);
        assertEquals(Collections.singletonList(5L), CUserHelper.getAuthorizedChannelIdList());
        assertEquals(Collections.singletonList(7L), CUserHelper.getAuthorizedChannelIdList(11L));
        assertEquals(Arrays.asList(5L, 6L), new ArrayList<>((java.util.Collection<?>) CUserHelper.getAuthorizedChannelFilter(true).getValue()));
        assertTrue(CUserHelper.getAuthorizedChannelIdList(12L).isEmpty());
    }

    @Test
    public void systemParametersAreReadFromTheStore() {
        load("{\"ocbsoc_sysparam\": [{\"id\": 1, \"number\": \"bychanneluser\", \"value\": \"true\"},"
            + " {\"id\": 2, \"number\": \"enablepresubmit\", \"value\": \"ocbsoc_returnorder,ocbsoc_saleorder\"}]}");
        assertTrue(SysParamsUtil.isByChannelUser());
        assertTrue(SysParamsUtil.isEnablePreSubmit("ocbsoc_saleorder"));
        assertFalse(SysParamsUtil.isEnablePreSubmit("ocbsoc_delivery_record"));
        assertFalse(SysParamsUtil.isMerGetPrice());
    }

    @Test
    public void statusCodesMatchTheBillStatusField() {
        assertEquals("A", StatusEnum.DRAFT.getValue());
        assertEquals("C", StatusEnum.AUDIT.getValue());
        assertEquals("P", StatusEnum.PRESUBMIT.getValue());
        assertEquals("B", SaleOrderStatus.SUBMIT.getValue());
        assertEquals("C", Status.AUDITED.toString());
        assertEquals(ChannelSupplyRelation.SUPPLY_CHANNEL, ChannelSupplyRelation.parse("B"));
        assertEquals("A", ChannelSupplyRelation.SUPPLY_ORG.getValue());
        assertNull(ChannelSupplyRelation.parse(""));
    }

    @Test
    public void dayBoundsAndNextDates() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date d = f.parse("2026-03-31 15:20:00.000");
        assertEquals("2026-03-31 00:00:00.000", f.format(DateUtil.getDayFirst(d)));
        assertEquals("2026-03-31 23:59:59.999", f.format(DateUtil.getDayLast(d)));
        assertEquals("2026-04-02", DateUtil.getDateFormat(DateUtil.getNextDate(d, 2)));
    }

    @Test
    public void numberAndTextHelpers() {
        assertEquals(0, BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(null)));
        assertEquals(0, new BigDecimal("2.5").compareTo(Convert.toBigDecimal("2.5")));
        assertEquals(42L, Convert.toLong("42"));
        try {
            Convert.toLong("ABC");
            throw new AssertionError("no NumberFormatException");
        } catch (NumberFormatException expected) {
            // SaleOrderEdit.beforeSetItemValue relies on it
        }
        assertArrayEquals(new String[] {"k", "0", "null"}, StringUtils.join("_", new Object[] {"k", 0, null}).split("_"));
        assertTrue(CommonUtils.isNull(new int[0]) && CommonUtils.isNull(new Long[0]) && CommonUtils.isNull(""));
        assertFalse(CommonUtils.isNull(new int[] {1}));
    }
}
