/*
 * Parses an embedded "province|city,city" table into a province list, flattens it into a
 * city-to-province map, and answers substring search and province lookup from that map. RAW is a
 * const val, so its text is inlined at compile time and ALL can read it even though it is declared
 * below; CITY_INDEX is then built from ALL when the object initializes.
 */
package com.dorvovia.starledger.data

object Cities {

    data class Province(val name: String, val cities: List<String>)

    /**
     * 省级行政区域 + 地级市清单（中国大陆 + 港澳台）。
     */
    val ALL: List<Province> = RAW.lines().mapNotNull { line ->
        val parts = line.split("|")
        /**
         * Any line without exactly one "|" is dropped rather than failing the whole parse.
         */
        if (parts.size != 2) return@mapNotNull null
        /**
         * City names are not trimmed, so any spaces around commas would stay part of the name.
         */
        Province(parts[0], parts[1].split(","))
    }

    /** 全部城市扁平索引：(城市名, 省份名)。 */
    private val CITY_INDEX: Map<String, String> = ALL
        .flatMap { province -> province.cities.map { city -> city to province.name } }
        .toMap()

    /** 模糊搜索（含省份匹配）。 */
    fun search(query: String): List<Pair<String, String>> {
        val q = query.trim()
        // A blank or whitespace-only query returns nothing instead of matching every city.
        if (q.isBlank()) return emptyList()
        // A pair matches when the query is a substring of the city or of its province, so "广东"
        // returns all 21 Guangdong cities; results sort by plain string order, not pinyin, and
        // stop at 60.
        return CITY_INDEX.toList()
            .filter { (city, province) ->
                city.contains(q, ignoreCase = true) || province.contains(q, ignoreCase = true)
            }
            .sortedWith(compareBy({ it.second }, { it.first })) // 按省份 + 城市排序
            .take(60)
    }

    /**
     * This is an exact-match lookup on the trimmed name, so a partial name gives null; if a city
     * name repeated, toMap would keep the province listed last.
     */
    fun provinceOf(city: String): String? = CITY_INDEX[city.trim()]

    // ---- 以下为内嵌数据：每行 "省份|城市1,城市2,..." ----
    private const val RAW =
        "北京|北京\n" +
        "天津|天津\n" +
        "河北|石家庄,唐山,秦皇岛,邯郸,邢台,保定,张家口,承德,沧州,廊坊,衡水\n" +
        "山西|太原,大同,阳泉,长治,晋城,朔州,晋中,运城,忻州,临汾,吕梁\n" +
        "内蒙古|呼和浩特,包头,乌海,赤峰,通辽,鄂尔多斯,呼伦贝尔,巴彦淖尔,乌兰察布\n" +
        "辽宁|沈阳,大连,鞍山,抚顺,本溪,丹东,锦州,营口,阜新,辽阳,盘锦,铁岭,朝阳,葫芦岛\n" +
        "吉林|长春,吉林,四平,辽源,通化,白山,松原,白城,延边\n" +
        "黑龙江|哈尔滨,齐齐哈尔,鸡西,鹤岗,双鸭山,大庆,伊春,佳木斯,七台河,牡丹江,黑河,绥化\n" +
        "上海|上海\n" +
        "江苏|南京,无锡,徐州,常州,苏州,南通,连云港,淮安,盐城,扬州,镇江,泰州,宿迁\n" +
        "浙江|杭州,宁波,温州,嘉兴,湖州,绍兴,金华,衢州,舟山,台州,丽水\n" +
        "安徽|合肥,芜湖,蚌埠,淮南,马鞍山,淮北,铜陵,安庆,黄山,滁州,阜阳,宿州,六安,亳州,池州,宣城\n" +
        "福建|福州,厦门,莆田,三明,泉州,漳州,南平,龙岩,宁德\n" +
        "江西|南昌,景德镇,萍乡,九江,新余,鹰潭,赣州,吉安,宜春,抚州,上饶\n" +
        "山东|济南,青岛,淄博,枣庄,东营,烟台,潍坊,济宁,泰安,威海,日照,临沂,德州,聊城,滨州,菏泽\n" +
        "河南|郑州,开封,洛阳,平顶山,安阳,鹤壁,新乡,焦作,濮阳,许昌,漯河,三门峡,南阳,商丘,信阳,周口,驻马店\n" +
        "湖北|武汉,黄石,十堰,宜昌,襄阳,鄂州,荆门,孝感,荆州,黄冈,咸宁,随州,恩施\n" +
        "湖南|长沙,株洲,湘潭,衡阳,邵阳,岳阳,常德,张家界,益阳,郴州,永州,怀化,娄底,湘西\n" +
        "广东|广州,韶关,深圳,珠海,汕头,佛山,江门,湛江,茂名,肇庆,惠州,梅州,汕尾,河源,阳江,清远,东莞,中山,潮州,揭阳,云浮\n" +
        "广西|南宁,柳州,桂林,梧州,北海,防城港,钦州,贵港,玉林,百色,贺州,河池,来宾,崇左\n" +
        "海南|海口,三亚,儋州,三沙,琼海,文昌,万宁,东方,五指山\n" +
        "重庆|重庆\n" +
        "四川|成都,自贡,攀枝花,泸州,德阳,绵阳,广元,遂宁,内江,乐山,南充,眉山,宜宾,广安,达州,雅安,巴中,资阳,阿坝,甘孜,凉山\n" +
        "贵州|贵阳,六盘水,遵义,安顺,毕节,铜仁,黔西南,黔东南,黔南\n" +
        "云南|昆明,曲靖,玉溪,保山,昭通,丽江,普洱,临沧,楚雄,红河,文山,西双版纳,大理,德宏,怒江,迪庆\n" +
        "西藏|拉萨,日喀则,昌都,林芝,山南,那曲,阿里\n" +
        "陕西|西安,铜川,宝鸡,咸阳,渭南,延安,汉中,榆林,安康,商洛\n" +
        "甘肃|兰州,嘉峪关,金昌,白银,天水,武威,张掖,平凉,酒泉,庆阳,定西,陇南,临夏,甘南\n" +
        "青海|西宁,海东,海北,黄南,海南州,果洛,玉树,海西\n" +
        "宁夏|银川,石嘴山,吴忠,固原,中卫\n" +
        "新疆|乌鲁木齐,克拉玛依,吐鲁番,哈密,昌吉,博尔塔拉,巴音郭楞,阿克苏,克孜勒苏,喀什,和田,伊犁,塔城,阿勒泰\n" +
        "中国香港|中国香港\n" +
        "中国澳门|中国澳门\n" +
        "中国台湾|台北,新北,桃园,台中,台南,高雄,基隆,新竹,嘉义,宜兰,花莲,台东,澎湖,金门,连江"
}
