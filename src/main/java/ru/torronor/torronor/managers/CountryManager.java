package ru.torronor.torronor.managers;

import java.util.Locale;

/**
 * The countries offered on the registration screen, with their calling codes (without "+").
 * The order is fixed, whatever the locale: RegPhoneFragment selects a position per flavor
 * (183 Russia, 220 Tajikistan, 229 Turkmenistan) and passes the selected position to
 * getPhoneCodes. The countries are in the order of their English names (Swaziland and East Timor
 * under these names).
 */
public class CountryManager {

    /**
     * ISO 3166 code, then the calling codes of the country.
     */
    private static final String[][] COUNTRIES = {
            {"AF", "93"},               // 0 Afghanistan
            {"AX", "358"},              // 1 Åland Islands
            {"AL", "355"},              // 2 Albania
            {"DZ", "213"},              // 3 Algeria
            {"AS", "1684"},             // 4 American Samoa
            {"AD", "376"},              // 5 Andorra
            {"AO", "244"},              // 6 Angola
            {"AI", "1264"},             // 7 Anguilla
            {"AQ", "672"},              // 8 Antarctica
            {"AG", "1268"},             // 9 Antigua & Barbuda
            {"AR", "54"},               // 10 Argentina
            {"AM", "374"},              // 11 Armenia
            {"AW", "297"},              // 12 Aruba
            {"AU", "61"},               // 13 Australia
            {"AT", "43"},               // 14 Austria
            {"AZ", "994"},              // 15 Azerbaijan
            {"BS", "1242"},             // 16 Bahamas
            {"BH", "973"},              // 17 Bahrain
            {"BD", "880"},              // 18 Bangladesh
            {"BB", "1246"},             // 19 Barbados
            {"BY", "375"},              // 20 Belarus
            {"BE", "32"},               // 21 Belgium
            {"BZ", "501"},              // 22 Belize
            {"BJ", "229"},              // 23 Benin
            {"BM", "1441"},             // 24 Bermuda
            {"BT", "975"},              // 25 Bhutan
            {"BO", "591"},              // 26 Bolivia
            {"BA", "387"},              // 27 Bosnia & Herzegovina
            {"BW", "267"},              // 28 Botswana
            {"BV", "47"},               // 29 Bouvet Island
            {"BR", "55"},               // 30 Brazil
            {"IO", "246"},              // 31 British Indian Ocean Territory
            {"VG", "1284"},             // 32 British Virgin Islands
            {"BN", "673"},              // 33 Brunei
            {"BG", "359"},              // 34 Bulgaria
            {"BF", "226"},              // 35 Burkina Faso
            {"BI", "257"},              // 36 Burundi
            {"KH", "855"},              // 37 Cambodia
            {"CM", "237"},              // 38 Cameroon
            {"CA", "1"},                // 39 Canada
            {"CV", "238"},              // 40 Cape Verde
            {"BQ", "599"},              // 41 Caribbean Netherlands
            {"KY", "1345"},             // 42 Cayman Islands
            {"CF", "236"},              // 43 Central African Republic
            {"TD", "235"},              // 44 Chad
            {"CL", "56"},               // 45 Chile
            {"CN", "86"},               // 46 China
            {"CX", "61"},               // 47 Christmas Island
            {"CC", "61"},               // 48 Cocos (Keeling) Islands
            {"CO", "57"},               // 49 Colombia
            {"KM", "269"},              // 50 Comoros
            {"CG", "242"},              // 51 Congo - Brazzaville
            {"CD", "243"},              // 52 Congo - Kinshasa
            {"CK", "682"},              // 53 Cook Islands
            {"CR", "506"},              // 54 Costa Rica
            {"CI", "225"},              // 55 Côte d’Ivoire
            {"HR", "385"},              // 56 Croatia
            {"CU", "53"},               // 57 Cuba
            {"CW", "599"},              // 58 Curaçao
            {"CY", "357"},              // 59 Cyprus
            {"CZ", "420"},              // 60 Czechia
            {"DK", "45"},               // 61 Denmark
            {"DJ", "253"},              // 62 Djibouti
            {"DM", "1767"},             // 63 Dominica
            {"DO", "1809", "1829", "1849"},// 64 Dominican Republic
            {"TL", "670"},              // 65 East Timor
            {"EC", "593"},              // 66 Ecuador
            {"EG", "20"},               // 67 Egypt
            {"SV", "503"},              // 68 El Salvador
            {"GQ", "240"},              // 69 Equatorial Guinea
            {"ER", "291"},              // 70 Eritrea
            {"EE", "372"},              // 71 Estonia
            {"ET", "251"},              // 72 Ethiopia
            {"FK", "500"},              // 73 Falkland Islands
            {"FO", "298"},              // 74 Faroe Islands
            {"FJ", "679"},              // 75 Fiji
            {"FI", "358"},              // 76 Finland
            {"FR", "33"},               // 77 France
            {"GF", "594"},              // 78 French Guiana
            {"PF", "689"},              // 79 French Polynesia
            {"TF", "262"},              // 80 French Southern Territories
            {"GA", "241"},              // 81 Gabon
            {"GM", "220"},              // 82 Gambia
            {"GE", "995"},              // 83 Georgia
            {"DE", "49"},               // 84 Germany
            {"GH", "233"},              // 85 Ghana
            {"GI", "350"},              // 86 Gibraltar
            {"GR", "30"},               // 87 Greece
            {"GL", "299"},              // 88 Greenland
            {"GD", "1473"},             // 89 Grenada
            {"GP", "590"},              // 90 Guadeloupe
            {"GU", "1671"},             // 91 Guam
            {"GT", "502"},              // 92 Guatemala
            {"GG", "44"},               // 93 Guernsey
            {"GN", "224"},              // 94 Guinea
            {"GW", "245"},              // 95 Guinea-Bissau
            {"GY", "592"},              // 96 Guyana
            {"HT", "509"},              // 97 Haiti
            {"HM", "672"},              // 98 Heard & McDonald Islands
            {"HN", "504"},              // 99 Honduras
            {"HK", "852"},              // 100 Hong Kong SAR China
            {"HU", "36"},               // 101 Hungary
            {"IS", "354"},              // 102 Iceland
            {"IN", "91"},               // 103 India
            {"ID", "62"},               // 104 Indonesia
            {"IR", "98"},               // 105 Iran
            {"IQ", "964"},              // 106 Iraq
            {"IE", "353"},              // 107 Ireland
            {"IM", "44"},               // 108 Isle of Man
            {"IL", "972"},              // 109 Israel
            {"IT", "39"},               // 110 Italy
            {"JM", "1876"},             // 111 Jamaica
            {"JP", "81"},               // 112 Japan
            {"JE", "44"},               // 113 Jersey
            {"JO", "962"},              // 114 Jordan
            {"KZ", "7"},                // 115 Kazakhstan
            {"KE", "254"},              // 116 Kenya
            {"KI", "686"},              // 117 Kiribati
            {"XK", "383"},              // 118 Kosovo
            {"KW", "965"},              // 119 Kuwait
            {"KG", "996"},              // 120 Kyrgyzstan
            {"LA", "856"},              // 121 Laos
            {"LV", "371"},              // 122 Latvia
            {"LB", "961"},              // 123 Lebanon
            {"LS", "266"},              // 124 Lesotho
            {"LR", "231"},              // 125 Liberia
            {"LY", "218"},              // 126 Libya
            {"LI", "423"},              // 127 Liechtenstein
            {"LT", "370"},              // 128 Lithuania
            {"LU", "352"},              // 129 Luxembourg
            {"MO", "853"},              // 130 Macao SAR China
            {"MG", "261"},              // 131 Madagascar
            {"MW", "265"},              // 132 Malawi
            {"MY", "60"},               // 133 Malaysia
            {"MV", "960"},              // 134 Maldives
            {"ML", "223"},              // 135 Mali
            {"MT", "356"},              // 136 Malta
            {"MH", "692"},              // 137 Marshall Islands
            {"MQ", "596"},              // 138 Martinique
            {"MR", "222"},              // 139 Mauritania
            {"MU", "230"},              // 140 Mauritius
            {"YT", "262"},              // 141 Mayotte
            {"MX", "52"},               // 142 Mexico
            {"FM", "691"},              // 143 Micronesia
            {"MD", "373"},              // 144 Moldova
            {"MC", "377"},              // 145 Monaco
            {"MN", "976"},              // 146 Mongolia
            {"ME", "382"},              // 147 Montenegro
            {"MS", "1664"},             // 148 Montserrat
            {"MA", "212"},              // 149 Morocco
            {"MZ", "258"},              // 150 Mozambique
            {"MM", "95"},               // 151 Myanmar (Burma)
            {"NA", "264"},              // 152 Namibia
            {"NR", "674"},              // 153 Nauru
            {"NP", "977"},              // 154 Nepal
            {"NL", "31"},               // 155 Netherlands
            {"NC", "687"},              // 156 New Caledonia
            {"NZ", "64"},               // 157 New Zealand
            {"NI", "505"},              // 158 Nicaragua
            {"NE", "227"},              // 159 Niger
            {"NG", "234"},              // 160 Nigeria
            {"NU", "683"},              // 161 Niue
            {"NF", "672"},              // 162 Norfolk Island
            {"MP", "1670"},             // 163 Northern Mariana Islands
            {"KP", "850"},              // 164 North Korea
            {"MK", "389"},              // 165 North Macedonia
            {"NO", "47"},               // 166 Norway
            {"OM", "968"},              // 167 Oman
            {"PK", "92"},               // 168 Pakistan
            {"PW", "680"},              // 169 Palau
            {"PS", "970"},              // 170 Palestinian Territories
            {"PA", "507"},              // 171 Panama
            {"PG", "675"},              // 172 Papua New Guinea
            {"PY", "595"},              // 173 Paraguay
            {"PE", "51"},               // 174 Peru
            {"PH", "63"},               // 175 Philippines
            {"PN", "64"},               // 176 Pitcairn Islands
            {"PL", "48"},               // 177 Poland
            {"PT", "351"},              // 178 Portugal
            {"PR", "1787", "1939"},     // 179 Puerto Rico
            {"QA", "974"},              // 180 Qatar
            {"RE", "262"},              // 181 Réunion
            {"RO", "40"},               // 182 Romania
            {"RU", "7"},                // 183 Russia
            {"RW", "250"},              // 184 Rwanda
            {"WS", "685"},              // 185 Samoa
            {"SM", "378"},              // 186 San Marino
            {"ST", "239"},              // 187 São Tomé & Príncipe
            {"SA", "966"},              // 188 Saudi Arabia
            {"SN", "221"},              // 189 Senegal
            {"RS", "381"},              // 190 Serbia
            {"SC", "248"},              // 191 Seychelles
            {"SL", "232"},              // 192 Sierra Leone
            {"SG", "65"},               // 193 Singapore
            {"SX", "1721"},             // 194 Sint Maarten
            {"SK", "421"},              // 195 Slovakia
            {"SI", "386"},              // 196 Slovenia
            {"SB", "677"},              // 197 Solomon Islands
            {"SO", "252"},              // 198 Somalia
            {"ZA", "27"},               // 199 South Africa
            {"GS", "500"},              // 200 South Georgia & South Sandwich Islands
            {"KR", "82"},               // 201 South Korea
            {"SS", "211"},              // 202 South Sudan
            {"ES", "34"},               // 203 Spain
            {"LK", "94"},               // 204 Sri Lanka
            {"BL", "590"},              // 205 St. Barthélemy
            {"SH", "290"},              // 206 St. Helena
            {"KN", "1869"},             // 207 St. Kitts & Nevis
            {"LC", "1758"},             // 208 St. Lucia
            {"MF", "590"},              // 209 St. Martin
            {"PM", "508"},              // 210 St. Pierre & Miquelon
            {"VC", "1784"},             // 211 St. Vincent & Grenadines
            {"SD", "249"},              // 212 Sudan
            {"SR", "597"},              // 213 Suriname
            {"SJ", "47"},               // 214 Svalbard & Jan Mayen
            {"SZ", "268"},              // 215 Swaziland
            {"SE", "46"},               // 216 Sweden
            {"CH", "41"},               // 217 Switzerland
            {"SY", "963"},              // 218 Syria
            {"TW", "886"},              // 219 Taiwan
            {"TJ", "992"},              // 220 Tajikistan
            {"TZ", "255"},              // 221 Tanzania
            {"TH", "66"},               // 222 Thailand
            {"TG", "228"},              // 223 Togo
            {"TK", "690"},              // 224 Tokelau
            {"TO", "676"},              // 225 Tonga
            {"TT", "1868"},             // 226 Trinidad & Tobago
            {"TN", "216"},              // 227 Tunisia
            {"TR", "90"},               // 228 Turkey
            {"TM", "993"},              // 229 Turkmenistan
            {"TC", "1649"},             // 230 Turks & Caicos Islands
            {"TV", "688"},              // 231 Tuvalu
            {"UM", "1"},                // 232 U.S. Outlying Islands
            {"VI", "1340"},             // 233 U.S. Virgin Islands
            {"UG", "256"},              // 234 Uganda
            {"UA", "380"},              // 235 Ukraine
            {"AE", "971"},              // 236 United Arab Emirates
            {"GB", "44"},               // 237 United Kingdom
            {"US", "1"},                // 238 United States
            {"UY", "598"},              // 239 Uruguay
            {"UZ", "998"},              // 240 Uzbekistan
            {"VU", "678"},              // 241 Vanuatu
            {"VA", "379", "39"},        // 242 Vatican City
            {"VE", "58"},               // 243 Venezuela
            {"VN", "84"},               // 244 Vietnam
            {"WF", "681"},              // 245 Wallis & Futuna
            {"EH", "212"},              // 246 Western Sahara
            {"YE", "967"},              // 247 Yemen
            {"ZM", "260"},              // 248 Zambia
            {"ZW", "263"},              // 249 Zimbabwe
    };

    /**
     * The country names in the language of the locale, in the fixed order.
     */
    public static String[] getCountries(Locale locale) {
        String[] countries = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            countries[i] = new Locale("", COUNTRIES[i][0]).getDisplayCountry(locale);
        }
        return countries;
    }

    /**
     * The calling codes of the country at this position of getCountries.
     */
    public static String[] getPhoneCodes(int position) {
        String[] country = COUNTRIES[position];
        String[] codes = new String[country.length - 1];
        System.arraycopy(country, 1, codes, 0, codes.length);
        return codes;
    }
}
